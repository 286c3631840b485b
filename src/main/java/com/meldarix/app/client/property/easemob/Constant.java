/*
 * Shared string constants: two item identifiers and a message attribute key for voice calls.
 */
package com.meldarix.app.client.property.easemob;

public class Constant {
	public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
	public static final String GROUP_USERNAME = "item_groups";

	// 消息类型，是不是语音通话
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
}
