/*
 * Checks bid bills before submission. For each bill still in status A it rejects a registration
 * deadline that has already passed (unless registration is skipped) and a result-publication date
 * later than the delivery date. For business type 2 it also rejects having fewer supplier quote
 * rows than the required bid count. When the bill's checkperm flag is set, validateRule also
 * checks that each supplier row has an enabled user granted the permission on quo_bidbill in the
 * bill's organization. preparePropertys adds checkperm to the requested fields, and one map
 * created per validate call is shared by every validateRule call in it.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 竞价单提交校验器。
 */
public class SouBidSubmitValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		// The parent set may be null, so a fresh set is made before checkperm is added alongside
		// the parent's fields.
		Set<String> propertys = super.preparePropertys();
		if (propertys == null) {
			propertys = new HashSet<String>();
		}
		propertys.add("checkperm");
		return propertys;
	}
    public void validate() {
        // Created once per call and passed to every validateRule call, so values recorded while
        // checking one bill are visible while checking the next.
        final Map<Long , Integer> cacheMap = new HashMap<Long , Integer>(1024);
        for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
        	final DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            final String biztype = dynamicObject.getString("biztype");
            final String billstatus = dynamicObject.getString("billstatus");
            final int bidnumber = dynamicObject.getInt("bidnumber");
            final Date delidate1 = dynamicObject.getDate("delidate1");
            final Date resultdate = dynamicObject.getDate("resultdate");
            final Date enrolldate = dynamicObject.getDate("enrolldate");
            final boolean skipregistration = dynamicObject.getBoolean("skipregistration");
            // Only bills in status A are checked; any other status passes without messages.
            if (billstatus.equals("A")) {
                // The comparison uses the strict after, so a deadline exactly at the current
                // server time is accepted.
                if (!skipregistration && enrolldate != null && TimeServiceHelper.now().after(enrolldate)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("报名截止时间不能小于当前时间。", "SouBidSubmitValidator_0", "scm-sou-opplugin", new Object[0]));
                }
                if (delidate1 != null && resultdate != null && resultdate.after(delidate1)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("交货日期应晚于公布结果时间。", "SouBidSubmitValidator_1", "scm-sou-opplugin", new Object[0]));
                }
                final boolean checkperm = dynamicObject.getBoolean("checkperm");
                if(checkperm) {
                	this.validateRule(cacheMap, rowDataEntity);
                }
                if (biztype.equals("2")) {
                    final DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("supquoentry");
                    // A missing entry counts as too few rows; with bidnumber 3 and two rows, the
                    // message is produced with 3 filled into {0}.
                    if (rows == null || rows.size() < bidnumber) {
                        this.addErrorMessage(rowDataEntity, MessageFormat.format(ResManager.loadKDString("参与供应商不应小于{0}家。", "SouBidSubmitValidator_2", "scm-sou-opplugin", new Object[0]), bidnumber));
                    }
                }
            }
        }
    }
    
    
	/**
	 * 校验分录组织权限
	 * @param infoMap
	 * @param rowDataEntity
	 */
	protected void validateRule(final Map<Long , Integer> infoMap , final ExtendedDataEntity rowDataEntity) {
		final DynamicObject bidBill = rowDataEntity.getDataEntity();
		final String biztype = bidBill.getString("biztype");
		long supplierId;
		int i;
		DynamicObjectCollection info = bidBill.getDynamicObjectCollection("supquoentry");
		// Only business type 2 is checked; for any other type the method adds nothing.
		if ("2".equals(biztype)) {
		    i = 0;
            if (info != null) {
				for (final DynamicObject dynamicObject : info) {
					supplierId = dynamicObject.getLong("entrysupplier_id");
					// i is the 1-based position in the entry and is counted before the skip, so
					// rows without a supplier still advance it; a supplier on the third row is
					// reported as row 3.
					i++;
					if (supplierId == 0) {
						continue;
					}
					// A cached value of 0 reports the row at once; the permission lookup below
					// still runs whatever value is cached.
					Integer rule = infoMap.get(supplierId);
					if (rule != null ) {
						if (rule.equals(0)) {
			                this.addErrorMessage( rowDataEntity,
			                        String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的竞价查询权限时将无法查看本竞价单，请先给供应商用户授予对应组织权限。", "SouInquirySubmitValidator_11", "scm-sou-opplugin", new Object[0]), i, dynamicObject.getString("entrysupplier.name"),bidBill.getString("org.name")));
						}
					}
					Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supplierId);
					final Set<Long> set = new HashSet<Long>(1);
					set.add(bizPartnerId);
					// These are the enabled users of the supplier's business partner. The supplier
					// passes as soon as one user gets 1 from checkPermission; that value is
					// recorded in the map and ends the loop.
					final List<Long> supUserIds = BizPartnerUtil.getSupEnableUserIdsByBizPartner(set);
					boolean flag = false;
					if (supUserIds.size() > 0) {
						for (final Long supUserId : supUserIds) {
							rule = PermissionServiceHelper.checkPermission(supUserId, bidBill.getLong("org.id"),
									"SE7/UZFDVIE","quo_bidbill", "47150e89000000ac");
							if (rule != null) {
								if (rule.equals(1)) {
									infoMap.put(supplierId, rule);
									flag = true;
									break;
								}
							}
						}
					}
					
					 // A supplier with no users, or with no user returning 1, produces the row's
					 // message.
					 if (!flag) {
						 this.addErrorMessage( rowDataEntity,
			                        String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的竞价查询权限时将无法查看本竞价单，请先给供应商用户授予对应组织权限。", "SouInquirySubmitValidator_11", "scm-sou-opplugin", new Object[0]), i, dynamicObject.getString("entrysupplier.name"),bidBill.getString("org.name")));
		            }
				}
		    }
		}
	}
}
