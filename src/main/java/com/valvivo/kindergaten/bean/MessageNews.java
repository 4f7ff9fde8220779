/*
 * Bundles one batch of new messages in three lists: friend chats, public-account messages and
 * system messages. These are the element types that the MessageDb update methods take. Each list
 * stays null until it is set.
 */
package com.valvivo.kindergaten.bean;

import java.util.List;

/**
 * 新消息：好友、公众号、系统
 */
public class MessageNews {
	private List<Chat> friends;
	private List<MessagePublicAccount> publics;
	private List<MessageSystems> systems;

	public List<Chat> getFriends() {
		return friends;
	}

	public void setFriends(List<Chat> friends) {
		this.friends = friends;
	}

	public List<MessagePublicAccount> getPublics() {
		return publics;
	}

	public void setPublics(List<MessagePublicAccount> publics) {
		this.publics = publics;
	}

	public List<MessageSystems> getSystems() {
		return systems;
	}

	public void setSystems(List<MessageSystems> systems) {
		this.systems = systems;
	}
}
