/*
 * Turns incoming friend, public-account and system messages into rows of the home-page recent
 * list. Each public method builds a where clause and passes it to findRecent, which adds the
 * current uid and returns the stored row or a new one. The method then copies the message fields
 * onto that row, and saveRecent raises the unread count and writes the row. DbException is logged
 * and swallowed, so one failed row does not stop the rest of a batch.
 */
package com.valvivo.kindergaten.db;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.valvivo.kindergaten.AppContext;
import com.valvivo.kindergaten.bean.Chat;
import com.valvivo.kindergaten.bean.MessagePublicAccount;
import com.valvivo.kindergaten.bean.MessageRecent;
import com.valvivo.kindergaten.bean.MessageSystems;
import com.valvivo.kindergaten.util.UtilsLog;

import java.util.List;

/**
 * 消息入库：每条新消息更新首页的最近消息（MessageRecent），未读数加一
 */
public class MessageDb {
	private static final String TAG = "MessageDb";

	/** 好友消息：每个好友一行，action 0 */
	public void updateNewsFriends(List<Chat> chats) {
		for (Chat chat : chats) {
			// Matching on hxfrom folds every message from one friend into a single row, and the
			// last chat in the list wins for content and date.
			MessageRecent recent = findRecent(WhereBuilder.b("action", "=", 0).and("hxfrom", "=", chat.getHxfrom()));
			recent.setAction(0);
			recent.setFromId(chat.getFromid());
			recent.setHxfrom(chat.getHxfrom());
			recent.setHxto(chat.getHxto());
			recent.setName(chat.getNick());
			recent.setAvatar(chat.getAvatar());
			recent.setContent(chat.getContent());
			recent.setDate(chat.getDate());
			recent.setPmid(chat.getPmid());
			saveRecent(recent);
		}
	}

	/** 系统消息：每条一行 */
	public void addNewSystemMessage(MessageSystems ms, int action) {
		// Keying on the caller's action plus pmid keeps one row per system message. Calling again
		// with the same pmid raises its unread count instead of adding a row.
		MessageRecent recent = findRecent(WhereBuilder.b("action", "=", action).and("pmid", "=", ms.getPmid()));
		recent.setAction(action);
		recent.setPmid(ms.getPmid());
		recent.setFromId(ms.getFromid());
		recent.setHxfrom("0");
		recent.setTitle(ms.getTitle());
		recent.setName(ms.getTitle());
		recent.setContent(ms.getContent());
		recent.setAvatar(ms.getAvatar());
		recent.setUrl(ms.getUrl());
		recent.setDate(ms.getDate());
		saveRecent(recent);
	}

	/** 公众号消息：消息入库，每个公众号（及子分类）一行，action 1 */
	public void updateNewsPublicAccounts(List<MessagePublicAccount> list) {
		for (MessagePublicAccount pa : list) {
			try {
				// toId is filled before the save, so the stored message belongs to the current
				// account.
				if (pa.getToId() == 0) {
					pa.setToId(uid());
				}
				// An id of 0 means the message was never stored. A non-zero id skips the insert,
				// so replaying the same object does not store it twice.
				if (pa.getId() == 0) {
					db().save(pa);
				}
			} catch (DbException e) {
				UtilsLog.e(TAG, "save MessagePublicAccount " + e.getMessage());
			}
			MessageRecent recent = findRecent(WhereBuilder.b("action", "=", 1).and("fromId", "=", pa.getPublicid())
					.and("typeid", "=", pa.getTypeid()));
			recent.setAction(1);
			recent.setFromId(pa.getPublicid());
			recent.setTypeid(pa.getTypeid());
			recent.setHxfrom("0");
			recent.setName(pa.getName());
			recent.setTitle(pa.getTitle());
			recent.setContent(pa.getContent());
			recent.setAvatar(pa.getAvatar());
			recent.setUrl(pa.getUrl());
			recent.setDate(pa.getDate());
			recent.setPmid(pa.getPmid());
			saveRecent(recent);
		}
	}

	private static DbUtils db() {
		return DbHelper.getDB(AppContext.getInstance());
	}

	private static int uid() {
		return AppContext.getInstance().getAccountInfo().getUid();
	}

	/** 当前帐号已有的一行，没有则新建 */
	private MessageRecent findRecent(WhereBuilder where) {
		try {
			// Every lookup is narrowed to the current uid here, so callers pass only their own
			// keys.
			MessageRecent recent = db().findFirst(MessageRecent.class, where.and("toId", "=", uid()));
			if (recent != null) {
				return recent;
			}
		} catch (DbException e) {
			UtilsLog.e(TAG, "find MessageRecent " + e.getMessage());
		}
		// When nothing matches or the query fails, a new row is returned with toId set and
		// newcount 0, which saveRecent then raises to 1.
		MessageRecent recent = new MessageRecent();
		recent.setToId(uid());
		return recent;
	}

	private void saveRecent(MessageRecent recent) {
		recent.setNewcount(recent.getNewcount() + 1);
		try {
			db().saveOrUpdate(recent);
		} catch (DbException e) {
			UtilsLog.e(TAG, "save MessageRecent " + e.getMessage());
		}
	}
}
