/*
 * Resolves links between the current user, business partners, suppliers and partner users through
 * bos_bizpartneruser and bd_supplier. The three user-id lookups share one helper. It adds an
 * optional extra condition and returns distinct non-zero user ids in record id order.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴（供应商协同方）及其用户。
 * 供应商用户存于 bos_bizpartneruser：bizpartner（引用 bd_bizpartner）、user（引用 bos_user）、
 * isadmin（是否管理员，布尔）、enable（"1" 为启用）；供应商 bd_supplier 的 bizpartner 指向其商务伙伴。
 */
public class BizPartnerUtil {

	private static final String PARTNER_USER = "bos_bizpartneruser";

	/**
	 * 当前用户所属商务伙伴下的供应商 id（可修改的列表）。
	 * 供应商资料未按组织分配，orgId 下可用即全部可用。
	 */
	public static List<Long> getSupplierByUserAndOrgOfBizPartner(Long orgId) {
		List<Long> partnerIds = new ArrayList<>();
		// Partner ids come from every partner-user record of the current user. A user linked to
		// several partners therefore sees the suppliers of all of them.
		QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER, "bizpartner", new QFilter[] { userFilter })) {
			partnerIds.add(row.getLong("bizpartner"));
		}
		List<Long> supplierIds = new ArrayList<>();
		// A user with no partner link gets an empty list, and suppliers are not queried.
		if (partnerIds.isEmpty()) {
			return supplierIds;
		}
		QFilter partnerFilter = new QFilter("bizpartner", "in", partnerIds);
		// Ordering by id keeps the list order the same between calls.
		for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id", new QFilter[] { partnerFilter }, "id")) {
			supplierIds.add(row.getLong("id"));
		}
		return supplierIds;
	}

	/** 供应商的商务伙伴 id，没有时为 0 */
	public static Long getBizPartnerBySupplier(Long supplierId) {
		DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "bizpartner",
				new QFilter[] { new QFilter("id", "=", supplierId) });
		// When no supplier record matches, the result is 0L rather than null.
		return supplier == null ? 0L : supplier.getLong("bizpartner");
	}

	/** 商务伙伴下已启用的供应商用户 */
	public static List<Long> getSupEnableUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return getUserIds(bizPartnerIds, new QFilter("enable", "=", "1"));
	}

	/** 商务伙伴下的全部供应商用户 */
	public static List<Long> getSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return getUserIds(bizPartnerIds, null);
	}

	/** 商务伙伴下的供应商管理员用户 */
	public static List<Long> getAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
		return getUserIds(bizPartnerIds, new QFilter("isadmin", "=", Boolean.TRUE));
	}

	private static List<Long> getUserIds(Set<Long> bizPartnerIds, QFilter extra) {
		List<Long> userIds = new ArrayList<>();
		// A null or empty partner set returns an empty list instead of querying with an empty
		// in-list.
		if (bizPartnerIds == null || bizPartnerIds.isEmpty()) {
			return userIds;
		}
		QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds);
		if (extra != null) {
			// The extra filter narrows the partner condition. A null extra returns all partner
			// users.
			filter.and(extra);
		}
		for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER, "user", new QFilter[] { filter }, "id")) {
			Long userId = row.getLong("user");
			// Zero ids are skipped and duplicates dropped, so a user linked to two partners
			// appears once.
			if (userId != 0L && !userIds.contains(userId)) {
				userIds.add(userId);
			}
		}
		return userIds;
	}
}
