/*
 * Sends a message-center message to supplier users and tags it with the comma-joined business
 * partner IDs.
 */
package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.message.MessageCenter;

/**
 * 通过消息中心给供应商用户发消息
 */
public class SouSendMessageUtil {

	/**
	 * @param bizPartnerIds 接收用户所属的商务伙伴，随消息记录
	 * @param userIds 接收用户，空值和 0 不发送
	 * @param params 消息参数：senderId、senderName、title、content、contentUrl、toMob、mobContentUrl 等
	 */
	public static void sendMessage(Set<Long> bizPartnerIds, List<Long> userIds, Map<String, String> params) {
		// A LinkedHashSet drops duplicate user IDs while keeping the caller's order.
		Set<Long> receivers = new LinkedHashSet<>();
		for (Long userId : userIds) {
			if (userId != null && userId != 0L) {
				receivers.add(userId);
			}
		}
		// If every ID was null or 0, nothing is sent.
		if (receivers.isEmpty()) {
			return;
		}
		// Adding bizPartnerIds to a copy leaves the caller's map unchanged. A bizPartnerIds key
		// supplied in params is overwritten.
		Map<String, String> msgParams = new HashMap<>(params);
		List<String> partners = new ArrayList<>();
		for (Long bizPartnerId : bizPartnerIds) {
			partners.add(String.valueOf(bizPartnerId));
		}
		// E.g. partners 5 and 7 give "5,7", and an empty set gives an empty string.
		msgParams.put("bizPartnerIds", String.join(",", partners));
		MessageCenter.send(new ArrayList<>(receivers), msgParams);
	}
}
