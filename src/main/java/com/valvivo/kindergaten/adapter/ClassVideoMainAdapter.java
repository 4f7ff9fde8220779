/*
 * Supplies rows for a list of videos, each showing title, date and cover, plus an operation button
 * whose icon and click action depend on the account's role. A non-empty image address is loaded
 * directly through Glide. Without one, the video type decides. For type 2, a cover address saved
 * in the local database is used; if none is saved, the default image shows and the address is
 * requested from the server and saved, so it appears the next time that row is drawn. Type 3 loads
 * a frame address built from the filename, and any other type gets the default image. Button
 * clicks go to the listener given to setOnClickListener.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.CcVideoMapping;
import com.valvivo.kindergaten.bean.VideoBean;
import com.valvivo.kindergaten.db.DbHelper;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.net.OnAppRequestListener;
import com.valvivo.kindergaten.util.GlideUtils;
import com.valvivo.kindergaten.util.UtilsLog;
import com.valvivo.kindergaten.widget.GlideRoundTransform;

import java.util.List;

public class ClassVideoMainAdapter extends BaseAdapter{
	private static final String TAG = "ClassVideoMainAdapter";

	private LayoutInflater mInflater;
	private Context context;
	private List<VideoBean> list ;
	private Bitmap bitmap = null;
	/**
	 * Created on first need from the application context and shared by every row's image loads.
	 */
	private RequestManager glideRequest;
	/**
	 * Read once at construction; getView reads it again while it is still null.
	 */
	private AccountInfo accountInfo = AppServer.getInstance().getAccountInfo();

	public ClassVideoMainAdapter(Context context, List<VideoBean> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * The new list must not be null, because getCount calls size on it; redrawing calls getView
	 * for the visible rows again.
	 */
	public void setList(List<VideoBean> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final VideoBean video = list.get(position);
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows get their holder
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.class_mainvideo_item, null);
			holder = new ViewHolder();
			holder.video_img = (ImageView)convertView.findViewById(R.id.show_imageview);
			holder.video_name = (TextView) convertView.findViewById(R.id.show_image_desc);
			holder.video_time = (TextView) convertView.findViewById(R.id.show_image_time);
			holder.video_operation = (RelativeLayout) convertView.findViewById(R.id.img_delete_video_ll);
			holder.video_download = (ImageView) convertView.findViewById(R.id.class_btn_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (video != null) {
			// The account may not have been available when the adapter was built, so it is fetched
			// again on each bind until found.
			if(accountInfo==null)
				accountInfo = AppServer.getInstance().getAccountInfo();
			// Role 2 gets the download icon and calls downLoadVideo; any other role, or no
			// account, gets the more icon and calls deleteVideo. A new listener is set on each
			// bind so a recycled row reports this row's position and video, not the old ones.
			if(accountInfo!=null&&accountInfo.getRole()==2){
				holder.video_download.setImageResource(R.drawable.classvideo_btn_download);
				holder.video_operation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(onClickListener!=null){
							onClickListener.downLoadVideo(position, video);
						}
					}
				});
			}else{
				holder.video_download.setImageResource(R.drawable.classvideo_btn_more);
				holder.video_operation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(onClickListener!=null){
							onClickListener.deleteVideo(position,video);
						}
					}
				});
			}
			holder.video_name.setText(video.getTitle()==null ? "":video.getTitle());
			holder.video_time.setText(video.getDate()==null ? "":video.getDate());

			// A non-empty image address wins whatever the video type is.
			if(video.getImgurl()!=null&&!video.getImgurl().equals("")) {
				if (glideRequest == null) {
					glideRequest = Glide.with(AppContext.getInstance());
				}

				glideRequest.load(video.getImgurl())
						.transform(new GlideRoundTransform(AppContext.getInstance(), 3))
						.crossFade()
						.error(R.drawable.common_defalut_photo_loading)
						.into(holder.video_img);
			}else{
				CcVideoMapping ccVideoMapping = null;
				// The type decides the cover source: 2 uses the saved or requested mapping, 3
				// builds a frame address from the filename, and anything else shows the default
				// image.
				int vidiotype = video.getVideotype();
				final String filename = video.getFilename();
				// Copied into final locals so the server callback and the image load can use them.
				final ImageView videoimageview = holder.video_img;

				if(vidiotype == 2){
					// cc视频：先查本地缓存的封面地址，没有则向服务器请求并保存
					try {
						// The filename is the key matched against videoid; a DbException is logged
						// and handled as if no mapping existed.
						ccVideoMapping = DbHelper.
								getDB(AppContext.getInstance()).
								findFirst(CcVideoMapping.class, WhereBuilder.b("videoid", "=", video.getFilename()));
					} catch (DbException e) {
						UtilsLog.i(TAG, "getCcVideoMapping fail DbException");
						e.printStackTrace();
					}
					// A mapping counts only if its videoid is non-empty; otherwise the server is
					// asked again.
					if(ccVideoMapping != null && ccVideoMapping.getVideoid()!=null && !ccVideoMapping.getVideoid().equals("")){
						if(glideRequest == null){
							glideRequest = Glide.with(AppContext.getInstance());
						}

						UtilsLog.i(TAG, video.getTitle()+" cc视频 的图片是 : "+ccVideoMapping.getImgurl());
						glideRequest
								.load(ccVideoMapping.getImgurl())
								.transform(new GlideRoundTransform(AppContext.getInstance(),2))
								.crossFade()
								.error(R.drawable.icon_image_galley_default)
								.into(holder.video_img);
					}
					else{
						// The default image shows while the cover address is fetched; a load still
						// pending for the recycled row is dropped first.
						Glide.clear(holder.video_img);
						holder.video_img.setImageBitmap(GlideUtils.readBitMap(R.drawable.icon_image_galley_default));
						if(video.getFilename()!=null && !video.getFilename().equals( "" )){
							// The callback only saves the address and does not touch the image
							// view. The saved cover shows when this row is drawn again and the
							// lookup above finds it. resultId 0 means success, and obj is then
							// cast to String.
							AppServer.getInstance().getCCVideoThumbnail(filename, new OnAppRequestListener() {

								@Override
								public void onAppRequest(int resultId, String action, Object obj) {

									if (resultId == 0) {

										String imgurl = (String)obj;
										UtilsLog.i( TAG, "getCCVideoThumbnail interface 成功: " + (obj == null ? "" : obj.toString()) );
										if(imgurl!=null && !imgurl.equals("")){
											CcVideoMapping ccvideoMapping = new CcVideoMapping();
											ccvideoMapping.setVideoid(filename);
											ccvideoMapping.setImgurl(imgurl);

											try {
												DbHelper.
														getDB(AppContext.getInstance()).
														save(ccvideoMapping);
											} catch (DbException e) {
												UtilsLog.i(TAG, "save CcVideoMapping fail DbException");
												e.printStackTrace();
											}

										}
									}
								}});
						}
						else{
							// With no filename, nothing is requested and the default image
							// remains.
							UtilsLog.i(TAG, "videoid exception : "+video.getFilename());
						}
					}

				}else if(vidiotype == 3){

					if(glideRequest == null){
						glideRequest = Glide.with(AppContext.getInstance());
					}

					// 七牛视频：通过地址参数截取第1秒的帧作为封面
					glideRequest
							.load(filename+"?vframe/jpg/offset/1")
							.transform(new GlideRoundTransform(AppContext.getInstance(),2))
							.crossFade()
							.error(R.drawable.icon_image_galley_default)
							.into(videoimageview);

					UtilsLog.i(TAG, video.getTitle()+" 七牛视频 的图片是 : "+filename+"?vframe/jpg/offset/1");
				}else{
					// Dropping any pending load stops a recycled row's earlier request from
					// replacing the default image.
					Glide.clear(videoimageview);
					videoimageview.setImageResource(R.drawable.icon_image_galley_default);
				}

			}
		}
		return convertView;
	}


	/**
	 * 从视频文件中取一帧作为缩略图
	 * 
	 * @param filePath 视频文件路径
	 */
	public Bitmap getVideoThumbnail(String filePath) {

		// Returns null when the path cannot be read or no frame can be extracted; getFrameAtTime
		// with no argument lets the platform pick the frame.
		Bitmap bitmap = null;
		android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			bitmap = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Runs in finally so the retriever's resources are released whether or not a frame
				// was read.
				retriever.release();
			} catch (Exception e) { // release() declares IOException since API 29
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	class ViewHolder {
		ImageView video_download;
		TextView video_name, video_time;
		RelativeLayout video_operation;
		ImageView video_img;
	}


	/**
	 * While this is null, clicks on the operation button do nothing.
	 */
	onClickListener onClickListener;
	public void setOnClickListener(onClickListener onClickListener){
		this.onClickListener = onClickListener;
	}
	/**
	 * Both methods receive the position and video of the row whose button was clicked.
	 */
	public interface onClickListener{
		public void downLoadVideo(int position,VideoBean video);
		public void deleteVideo(int position,VideoBean video);
	}
}
