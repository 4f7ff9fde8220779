// Stand-in for lidroid xUtils 2 (not served by any registry): binds @ViewInject fields to the views
// of an activity or a view tree, and @OnClick methods to their views' clicks.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

    public interface Finder {
        View find(int id);
    }

    public static void inject(final Activity activity) {
        inject(activity, activity::findViewById);
    }

    public static void inject(Object handler, final View view) {
        inject(handler, view::findViewById);
    }

    private static void inject(final Object handler, Finder finder) {
        for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) continue;
                View v = finder.find(vi.value());
                if (v == null) continue;
                try {
                    f.setAccessible(true);
                    f.set(handler, v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (final Method m : c.getDeclaredMethods()) {
                OnClick oc = m.getAnnotation(OnClick.class);
                if (oc == null) continue;
                m.setAccessible(true);
                for (int id : oc.value()) {
                    View v = finder.find(id);
                    if (v == null) continue;
                    v.setOnClickListener(clicked -> {
                        try {
                            m.invoke(handler, clicked);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                        }
                    });
                }
            }
        }
    }
}
