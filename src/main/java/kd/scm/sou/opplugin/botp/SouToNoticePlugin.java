/*
 * Completes the notice bills made by a conversion. afterFieldMappByTemplate picks one notice
 * template for all rows: the template id on the first target row, otherwise the default, status C,
 * enabled template for the source bill type. For each row it reloads the first source bill and
 * trims that bill's entries to the notice's suppliers. It then renders the template against the
 * bill and writes content, source references and template back to the row. afterConvert then reads
 * supplier ids from every notice's supplier entries and fills contact person, email and phone from
 * a single default-contact query in queryLinkMans.
 */
package kd.scm.sou.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;

import org.apache.commons.lang.StringEscapeUtils;

public class SouToNoticePlugin extends AbstractConvertPlugIn {

	public boolean afterFieldMappByTemplate(AfterFieldMappingEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only rows of the sou_notice entity are handled, and the source type and template id read
		// from the first row apply to every row.
		ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
		if (entityRows.length > 0) {
			String srcType = (String) entityRows[0].getValue("srcbilltype");
			long tplId = (Long) entityRows[0].getValue("noticetpl_id");// 公告模板
			if (StringUtils.isNotBlank(srcType)) {
				String selectFields = DynamicObjectUtil.getSelectfields("pds_noticetpl", false);
				QFilter qFilter = new QFilter("bizobject", "=", srcType);
				// A template id on the row replaces the whole filter, so the bizobject condition
				// is dropped. For example, template 500 loads even if it belongs to another source
				// type; with id 0 the default template for srcType is searched.
				if (tplId > 0) {
					qFilter = new QFilter("id", "=", tplId);
				} else {
					qFilter.and("isdefault", "=", Boolean.TRUE);
					qFilter.and("status", "=", "C");
					qFilter.and("enable", "=", "1");
				}
				// When no template matches, loadSingle gives null, nothing on the rows changes and
				// the method returns false.
				DynamicObject noticeTplObj = BusinessDataServiceHelper.loadSingle("pds_noticetpl",
						selectFields, new QFilter[] { qFilter });
				if (noticeTplObj != null) {
					for (ExtendedDataEntity entityRow : entityRows) {
						DynamicObject targetRow = entityRow.getDataEntity();
						// ConvertSource holds the source rows behind this target row, and only the
						// first is used to find the source bill.
						List<DynamicObject> dynamicObjectList = (List) entityRow.getValue("ConvertSource");
						if (dynamicObjectList != null && dynamicObjectList.size() > 0) {
							DynamicObject obj = dynamicObjectList.get(0);
							// The full source bill is reloaded by id so the template can read
							// fields the mapping did not carry over.
							DynamicObject srcBillObj = BusinessDataServiceHelper.loadSingle(obj.getLong("id"),
									srcType);
							// 源单分录只保留公告中已选的供应商
							if ("sou_bidbillcfm".equals(srcType)) {
								// For bid confirmations, source entries whose winsupplier is not
								// among the notice's suppliers are dropped. When the notice has no
								// supplier entries, the source entries are left as they are.
								DynamicObjectCollection noticesupentry = (DynamicObjectCollection) entityRow
										.getValue("entryentity");
								ArrayList<Long> supIdList = new ArrayList<>();
								if (null != noticesupentry && noticesupentry.size() != 0) {
									for (DynamicObject dynamicObject : noticesupentry) {
										supIdList.add(dynamicObject.getLong("supplier.id"));
									}
									DynamicObjectCollection entryentity = srcBillObj
											.getDynamicObjectCollection("entryentity");
									entryentity.removeIf(info -> !supIdList.contains(info.getLong("winsupplier.id")));
								}
							}
							// 去掉无供应商的公告分录，源单报价汇总只保留公告中的供应商
							if ("sou_bidaward".equals(srcType)) {
								Object entryValue = entityRow.getValue("entryentity");
								if (entryValue instanceof DynamicObjectCollection) {
									DynamicObjectCollection noticesupentry = (DynamicObjectCollection) entryValue;

									// This removes entries from the notice itself, both where
									// supplier.id is null and where it is 0. For example, with
									// notice suppliers 11 and 0, only 11 remains, and only
									// quosumentry rows for supplier 11 are kept.
									noticesupentry.removeIf(dynamicObject -> (dynamicObject.get("supplier.id") == null ? true :dynamicObject.getLong("supplier.id") == 0));
									if (noticesupentry.size() != 0) {
										Set<Long> supIdList = new HashSet<Long>();
										for (DynamicObject dynamicObject : noticesupentry) {
											supIdList.add(dynamicObject.getLong("supplier.id"));
										}
										DynamicObjectCollection quosumentry = srcBillObj
												.getDynamicObjectCollection("quosumentry");
										quosumentry.removeIf(info -> !supIdList.contains(info.getLong("supplier.id")));
									}
								}
							}

							// 比价单转公告，只保留首个供应商及其物料信息
							dealCompareNotice(srcType, srcBillObj, targetRow);
							// The context pairs the template with the trimmed source bill, so
							// rendered content only covers the suppliers left above. The factory
							// chooses the plugin that produces the text.
							PdsNoticeTplContext noticeContext = new PdsNoticeTplContext(noticeTplObj, srcBillObj);
							IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory
									.getPdsNoticePluginInstance(noticeContext);
							String contents = pdsNoticePlugin.decorateContent(noticeContext);
							// The inquiry-title placeholder is resolved only for compare bills:
							// the inquiry is found by its bill number and its title is
							// HTML-escaped before insertion. If no inquiry or title is found, the
							// placeholder stays in the text.
							if (contents.contains("{sou_inquiry$inquirytitle}")
									&& "sou_compare".equals(srcType)) {
								String inquiryno = srcBillObj.getString("inquiryno");
								QFilter filter = new QFilter("billno", "=", inquiryno);
								DynamicObject souInquiry = QueryServiceHelper.queryOne("sou_inquiry", "inquirytitle",
										filter.toArray());
								if (souInquiry != null && !StringUtils.isEmpty(souInquiry.getString("inquirytitle"))) {
									contents = contents.replace("{sou_inquiry$inquirytitle}",
											StringEscapeUtils.escapeHtml(souInquiry.getString("inquirytitle")));
								}
							}

							targetRow.set("content", contents);
							targetRow.set("srcbillno", srcBillObj.getString("billno"));
							targetRow.set("noticetpl_id", noticeTplObj.getPkValue());
							targetRow.set("srcbillid", obj.getLong("id"));
							// The check uses the loaded source row's type name. This sets the same
							// title that dealCompareNotice already set when srcType is
							// sou_compare.
							if (obj.getDynamicObjectType().getName().equals("sou_compare")) {
								targetRow.set("noticetitle", ResManager.loadKDString("询价结果公告",
										"SouCompareToNoticePlugin_1", "scm-sou-opplugin", new Object[0]));
							}
						}
					}
					// True is returned once a template was found, even if no row had a source bill
					// to render.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies only to compare bills. It keeps the notice entry with seq 1 and removes source
	 * material rows of other suppliers. For example, with entries seq 1 (supplier 7) and seq 2
	 * (supplier 9), the seq 2 entry and supplier 9's materialentry rows are removed. The title is
	 * set even when the notice has no entries.
	 */
	private void dealCompareNotice(String srcType, DynamicObject srcBillObj, DynamicObject targetRow) {
		if (srcType.equals("sou_compare")) {
			DynamicObjectCollection entryentity = targetRow.getDynamicObjectCollection("entryentity");
			if (entryentity.size() > 0) {
				DynamicObject supplier = entryentity.get(0);
				entryentity.removeIf(info -> {
					if (info.getInt("seq") > 1) {
						return true;
					}
					return false;
				});
				DynamicObjectCollection materialentry = srcBillObj.getDynamicObjectCollection("materialentry");
				materialentry.removeIf(info -> {
					if (supplier.getLong("supplier_id") == info.getLong("supplier_id")) {
						return false;
					}
					return true;
				});
			}
			targetRow.set("noticetitle",
					ResManager.loadKDString("询价结果公告", "SouCompareToNoticePlugin_1", "scm-sou-opplugin", new Object[0]));
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs evt) {
		ExtendedDataEntitySet entitySet = evt.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entities = entitySet.FindByEntityKey(getTgtMainType().toString());
		ArrayList<Long> ids = new ArrayList<>(16);
		for (ExtendedDataEntity entity : entities) {
			DynamicObject dynamicObject = entity.getDataEntity();
			final DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject supEntry : entryentity) {
				final DynamicObject supplier = supEntry.getDynamicObject("supplier");
				if (supplier != null) {
					ids.add(supplier.getLong("id"));
				}
			}
		}
		// Supplier ids from all notices go into one query instead of one query per supplier.
		final Map<Object, Map<String, String>> dataMap = queryLinkMans(ids);
		for (ExtendedDataEntity entity : entities) {
			DynamicObject dynamicObject = entity.getDataEntity();
			final DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject supEntry : entryentity) {
				// Entries with no matching default contact keep their contact, email and phone
				// fields unchanged.
				Map<String, String> linkMan = dataMap.get(supEntry.getLong("supplier.id"));
				if (linkMan != null) {
					supEntry.set("supcontacter", linkMan.get("contactperson"));
					supEntry.set("supemail", linkMan.get("email"));
					supEntry.set("supphone", linkMan.get("phone"));
				}
			}
		}

	}

	/**
	 * Only contacts flagged isdefault_linkman are read. If a supplier has several, the last row
	 * returned overwrites the earlier ones in the map.
	 */
	private Map<Object, Map<String, String>> queryLinkMans(ArrayList<Long> ids) {

		QFilter qFilter1 = new QFilter("supplierid", "in", ids);
		DynamicObjectCollection linkedMans = QueryServiceHelper.query("bd_supplierlinkman",
				"supplierid, contactperson, phone, email,isdefault_linkman",
				new QFilter[] { qFilter1.and(new QFilter("isdefault_linkman", "=", "1")) });
		HashMap<Object, Map<String, String>> dataMap = new HashMap<>();
		for (final DynamicObject dyn : linkedMans) {
			Map<String, String> info = new HashMap<>();
			info.put("contactperson", (String) dyn.get("contactperson"));
			info.put("phone", (String) dyn.get("phone"));
			info.put("email", (String) dyn.get("email"));
			dataMap.put(dyn.get("supplierid"), info);
		}
		return dataMap;
	}

	/**
	 * Returns the source entity's display name in the language of the current request.
	 */
	public String getSrcMainTypeName() {
		RequestContext requestContext = RequestContext.get();
		Lang lang = requestContext.getLang();
		return this.getSrcMainType().getDisplayName().get(lang.name());
	}
}
