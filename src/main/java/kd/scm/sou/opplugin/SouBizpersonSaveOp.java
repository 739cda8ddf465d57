/*
 * Fills a bill's business person, operator and phone from the publisher name before the save
 * transaction runs. It does this only when an EAS or XK SCM API configuration is present. A first
 * pass collects the publisher names, a single query loads the enabled, audited pur_bizperson
 * records with those names, and a second pass copies the matched values onto each bill.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;

public class SouBizpersonSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("publisher");
		e.getFieldKeys().add("person");
		e.getFieldKeys().add("phone");
		e.getFieldKeys().add("operator");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if (ApiConfigUtil.hasEASConfig() || ApiConfigUtil.hasXKScmConfig()) {
			List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
			setOperatorInfo(dataEntities);
		}
	}

	/**
	 * 根据发起人名称设置抬头业务员、操作员及手机号
	 */
	private void setOperatorInfo(List<ExtendedDataEntity> dataEntities) {
		Set<String> publishers = new HashSet<>();
		Map<Long, String> billMap = new HashMap<>();
		for (ExtendedDataEntity de : dataEntities) {
			DynamicObject dynamicObject = de.getDataEntity();
			long id = dynamicObject.getLong("id");
			String publisher = dynamicObject.getString("publisher");
			if (StringUtils.isNotEmpty(publisher)) {
				// Only the text after the last underscore is used as the name. For example,
				// "x_y_z" becomes "z", and a name with no underscore is kept whole.
				if (publisher.contains("_")) {
					String[] publisherParts = publisher.split("_");
					publisher = publisherParts[publisherParts.length - 1];
				}
				publishers.add(publisher);
				// Bills are matched again by id in the second pass, so bills with an empty
				// publisher are left out and later skipped.
				billMap.put(id, publisher);
			}
		}
		// Results are ordered by id. When several records share a name, the one with the highest
		// id ends up in publisherMap.
		DynamicObjectCollection personDyns = QueryServiceHelper.query("pur_bizperson", "id,person,user,name,group,phone", new QFilter[]{new QFilter("name", "in", publishers)
				.and("enable", "=", "1").and("status", "=", "C")}, "id");
		if (personDyns == null || personDyns.isEmpty()) {
			return;
		}
		Map<String, String> publisherMap = new HashMap<>();
		for (DynamicObject personDyn : personDyns) {
			String name = personDyn.getString("name");
			long person = personDyn.getLong("person");
			long id = personDyn.getLong("id");
			String phone = personDyn.getString("phone");
			// The id, person and phone are packed into one underscore-joined string and split
			// again later. An underscore inside the phone would shift or drop parts.
			publisherMap.put(name, id + "_" + person + "_" + phone);
		}

		for (ExtendedDataEntity de : dataEntities) {
			DynamicObject dynamicObject = de.getDataEntity();
			long id = dynamicObject.getLong("id");
			String publisher = billMap.get(id);
			if (publisher == null) {
				continue;
			}
			String personInfo = publisherMap.get(publisher);
			if (StringUtils.isNotEmpty(personInfo)) {
				String[] infos = personInfo.split("_");
				// Index 0 (the pur_bizperson id) goes to person and index 1 (its person field)
				// goes to operator. If the phone is empty, split drops the trailing empty part and
				// the phone field is left unchanged.
				setPersonInfo(dynamicObject, infos, 0, "person");
				setPersonInfo(dynamicObject, infos, 1, "operator");
				setPersonInfo(dynamicObject, infos, 2, "phone");
			}
		}
	}

	private void setPersonInfo(DynamicObject dynamicObject, String[] infos, int i, String property) {
		// This bounds check keeps a short split result from throwing; a missing part simply leaves
		// that property as it is.
		if (i < infos.length) {
			String value = infos[i];
			dynamicObject.set(property, value);
		}
	}
}
