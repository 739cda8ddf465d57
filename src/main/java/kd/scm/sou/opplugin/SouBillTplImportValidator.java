/*
 * Checks the material entries of imported inquiry and bid bills and reports per-bill errors when a
 * row's unit or line type does not fit its material. The materialEntry field is set by
 * initBillFieldKeys at the start of validate, and validate returns at once for any other entity. A
 * first pass over all rows collects unit, material and base-unit ids. Those sets drive bulk
 * lookups of valid units, unit conversions and material multi-units, which a second pass uses for
 * the unit check. The line-type check runs in the first pass from the material's own service
 * attributes when SouCommonUtil.isXKGalaxy() is false, and in the second pass from
 * bd_materialcommon when it is true.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.sou.common.SouCommonUtil;

/**
 * @Description 引入数据校验
 */
public class SouBillTplImportValidator extends AbstractValidator {
    /**
     * Stays empty unless initBillFieldKeys recognises the entity, and an empty value makes
     * validate skip every check.
     */
    private String materialEntry = "";

    private void initBillFieldKeys() {
        String entityKey = getEntityKey();
        if ("sou_inquiry".equals(entityKey) || "sou_bidbill".equals(entityKey)) {
            this.materialEntry = "materialentry";
        }
    }

    @Override
    public void validate() {
        initBillFieldKeys();
        if ("".equals(this.materialEntry) || this.materialEntry == null) {
            return;
        }
        final boolean isGalaxy = SouCommonUtil.isXKGalaxy(); // 是否星空版
        // 判断单据中的物料
        Set<Long> materialIds = new HashSet<>(1024);
        // 单据中使用的物料单位
        Set<Long> materialUnitIds = new HashSet<>(1024);
        // 单据中使用的单位
        Set<Long> unitIds = new HashSet<>(1024);
        // 业务属性为物料的行类型ID
        Set<Long> lineTypeIds = new HashSet<>(1024);

        // Loads the ids of every line type whose service attribute points at the bd_material
        // entity. checkMaterialLineType only checks rows that carry one of these line types.
        QFilter qFilter = new QFilter("serviceattribute.entity.number", "=", "bd_material");
        DynamicObjectCollection lineTypeCol = QueryServiceHelper.query("bd_linetype", "id", qFilter.toArray());
        for (DynamicObject lineType : lineTypeCol) {
            lineTypeIds.add(lineType.getLong("id"));
        }

        // 遍历校验单据信息
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject inquiryBill = dataEntity.getDataEntity();
            DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection(this.materialEntry);
            for (DynamicObject entry : materialentry) {
                DynamicObject unitDyn = entry.getDynamicObject("unit");
                // 计量单位
                Long unitId = (unitDyn != null) ? unitDyn.getLong("id") : 0L;
                unitIds.add(unitId);
                DynamicObject lineType = entry.getDynamicObject("linetype");
                DynamicObject materialDyn = entry.getDynamicObject("material");
                // 判断物料是否存在
                if (null == materialDyn) {
                    // Rows without a material are left out of the id sets and out of the line-type
                    // check; checkMaterialUnit skips them as well.
                    continue;
                }
                long materialId = materialDyn.getLong("id");
                materialIds.add(materialId);
                Long materialUnitId = materialDyn.getDynamicObject("baseunit").getLong("id");
                materialUnitIds.add(materialUnitId);
                // 非星空版本按物料自身的业务属性校验行类型
                if (!isGalaxy) {
                    // 判断物料类型是否一致
                    checkMaterialXHLineType(dataEntity, lineType, materialDyn, lineTypeIds);
                }
            }

        }

        // 缓存单位信息
        Set<Long> cacheUnits = cacheUnits(unitIds);
        // 通用单位转换
        Map<Long, Set<Long>> unitConvsMap = SouCommonUtil.cacheUnitConvs(materialUnitIds, unitIds);
        // 物料多计量单位
        Map<Long, Set<Long>> materialUnitsMap = SouCommonUtil.cacheMaterialUnits(materialIds);
        // On the non-Galaxy path this map stays empty, because that path has already checked line
        // types in the first loop.
        Map<Long, Set<Object>> materialServiceAttributeMap = new HashMap<>(1);
        if (isGalaxy) {
            materialServiceAttributeMap.putAll(getServiceAttributeMap(materialIds));
        }
        // 遍历校验单据信息
        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject inquiryBill = dataEntity.getDataEntity();
            DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection(this.materialEntry);
            for (DynamicObject entry : materialentry) {
                if (isGalaxy) {
                    DynamicObject lineType = entry.getDynamicObject("linetype");
                    DynamicObject materialDyn = entry.getDynamicObject("material");

                    // 不判断界面未进行引用
                    if (materialDyn != null) {
                        // The map is keyed by the master id of bd_materialcommon and is read here
                        // with the row material's primary key. A material with no common record
                        // gets null, and checkMaterialLineType then skips it.
                        Set<Object> serviceAttributes = materialServiceAttributeMap.get(materialDyn.getPkValue());
                        checkMaterialLineType(serviceAttributes, lineType, lineTypeIds, dataEntity, materialDyn);
                    }
                }
                // 判断单位是否一致
                checkMaterialUnit(entry, dataEntity, cacheUnits, unitConvsMap, materialUnitsMap);

            }

        }


    }

    /**
     * 校验物料行类型与物料业务类型一致
     *
     * @param serviceAttributes 物料业务范围缓存
     * @param lineType          行类型
     * @param lineTypeIds       业务属性为物料的行类型ID
     * @param materialDyn       物料信息
     * @param dataEntity        数据
     */
    private void checkMaterialLineType(Set<Object> serviceAttributes, DynamicObject lineType, Set<Long> lineTypeIds,
                                       ExtendedDataEntity dataEntity, DynamicObject materialDyn) {
        // The check applies only when a line type is present, one of the material-type ids is in
        // lineTypeIds, and the material's attributes are known. Example: line type 3 is in
        // lineTypeIds, its service attribute is 11, and the material's attributes are {12}. Then
        // 11 is not found and an error is added; with {11, 12} the row passes.
        if (lineType != null && !lineTypeIds.contains(lineType.getLong("id"))) {
            return;
        }
        if (serviceAttributes == null) {
            return;
        }
        if (lineType == null) {
            return;
        }
        if (!serviceAttributes.contains(lineType.getDynamicObject("serviceattribute").getPkValue())) {
            addErrorMessage(dataEntity,
                    String.format(
                            ResManager.loadKDString(
                                    "引入的单据物料‘%1$s’的业务属性与行类型‘%2$s%3$s’的业务属性不相等，请检查后重新引入。",
                                    "SouBillTplImportValidator_1", "scm-sou-opplugin"),
                            materialDyn.get("number"), lineType.get("number"), lineType.get("name")));
        }
    }

    /**
     * 获取物料对应的业务属性
     *
     * @param materialIds 物料ID
     * @return Map<Long, Set < Object>> 物料-业务属性
     */
    private Map<Long, Set<Object>> getServiceAttributeMap(Set<Long> materialIds) {
        // Each bd_materialcommon record adds one entry, from its master id to the ids of its
        // service attributes. If no record matches, an empty map comes back.
        Map<Long, Set<Object>> serviceAttributeMap = new HashMap<>(16);
        QFilter filter = new QFilter("masterid.id", "in", materialIds);
        DynamicObject[] materialcommons = BusinessDataServiceHelper.load("bd_materialcommon", "masterid,serviceattribute",
                filter.toArray());
        if (materialcommons.length == 0) {
            return serviceAttributeMap;
        }
        // 业务类型列表
        for (DynamicObject materialcommon : materialcommons) {
            DynamicObjectCollection serviceAttributes = materialcommon.getDynamicObjectCollection("serviceattribute");
            Set<Object> serviceAttributeList = new HashSet<>(serviceAttributes.size());
            for (DynamicObject serviceAttribute : serviceAttributes) {
                serviceAttributeList.add(serviceAttribute.get("fbasedataid_id"));
            }
            // If two records share a master id, the one loaded later replaces the earlier set.
            serviceAttributeMap.put(materialcommon.getLong("masterid.id"), serviceAttributeList);
        }
        return serviceAttributeMap;
    }

    /**
     * 校验物料行类型与物料业务类型一致
     *
     * @param dataEntity  行数据
     * @param lineType    行类型
     * @param materialDyn 物料
     * @param lineTypeIds 业务属性为物料的行类型ID
     */
    private void checkMaterialXHLineType(ExtendedDataEntity dataEntity, DynamicObject lineType,
                                         DynamicObject materialDyn, Set<Long> lineTypeIds) {
        // Builds the same kind of attribute-id set that getServiceAttributeMap produces, but from
        // the multi-value field on the row's material itself, so the shared check can be reused.
        DynamicObjectCollection serviceAttributes = materialDyn.getDynamicObjectCollection("serviceattribute");
        Set<Object> serviceAttributeList = new HashSet<>(serviceAttributes.size());
        for (DynamicObject serviceAttribute : serviceAttributes) {
            serviceAttributeList.add(serviceAttribute.get("fbasedataid_id"));
        }
        checkMaterialLineType(serviceAttributeList, lineType, lineTypeIds, dataEntity, materialDyn);
    }

    /**
     * 校验单位
     */
    private void checkMaterialUnit(DynamicObject entry, ExtendedDataEntity dataEntity, Set<Long> cacheUnits, Map<Long, Set<Long>> unitConvsMap,
                                   Map<Long, Set<Long>> materialUnitsMap) {
        // The unit passes when it is a valid unit and it is one of these: the material's base
        // unit, a target of a general conversion from that base unit, or one of the material's own
        // multiple units. Example: unit 5 on a material with base unit 7 passes if
        // unitConvsMap.get(7) contains 5, or if materialUnitsMap.get(materialId) contains 5.
        // Otherwise error SouBillTplImportValidator_5 is added with the row's seq.
        DynamicObject unitDyn = entry.getDynamicObject("unit");
        DynamicObject material = entry.getDynamicObject("material");
        if (null == material) {
            return;
        }

        // A missing unit is reported once by seq here. Unit checks for the row then stop.
        if (unitDyn == null) {
            // 计量单位不存在，报错
            addErrorMessage(dataEntity,
                    String.format(
                            ResManager.loadKDString("第%1$s行计量单位不存在。", "SouBillTplImportValidator_0", "scm-sou-opplugin"),
                            entry.get("seq")));
        } else {
            long materialId = material.getLong("id");
            // 计量单位
            Long unitId = unitDyn.getLong("id");
            // 计量单位编码
            String unitNum = unitDyn.getString("number");
            // 物料基本单位
            Long materialUnitId = material.getDynamicObject("baseunit").getLong("id");
            // 单位是否有效
            if (!cacheUnits.contains(unitId)) {
                // 计量单位不存在。
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行计量单位%2$s不存在。", "SouBillTplImportValidator_4", "scm-sou-opplugin"),
                        entry.get("seq"), unitNum));
            } else {
                // 计量单位与基本单位一致，可以
                if (unitId.equals(materialUnitId)) {
                    return;
                }
                // 通用单位转换
                if (unitConvsMap.containsKey(materialUnitId)) {
                    // 包含对应的转换单位
                    if (unitConvsMap.get(materialUnitId).contains(unitId)) {
                        return;
                    }
                }
                // 多计量单位
                if (!materialUnitsMap.isEmpty()) {
                    Set<Long> multiUnits = materialUnitsMap.get(materialId);
                    // 存在多计量单位
                    if (multiUnits != null && multiUnits.contains(unitId)) {
                        return;
                    }
                }
                // 第%1$s行计量单位不一致，请维护通用单位换算或维护该物料单位信息。
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行计量单位不一致，请维护通用单位换算或维护该物料单位信息。",
                                "SouBillTplImportValidator_5", "scm-sou-opplugin"),
                        entry.get("seq")));
            }

        }
    }

    /**
     * 根据单位ID，缓存所有满足要求的单位信息
     */
    private Set<Long> cacheUnits(Set<Long> unitIds) {
        Set<Long> set = new HashSet<>(1024);
        // The enable and status conditions are joined with AND onto the id filter, so a unit must
        // satisfy all three to be kept.
        DynamicObjectCollection unitDyns = QueryServiceHelper.query("bd_measureunits", "id",
                new QFilter[]{new QFilter("id", "in", unitIds)
                        .and(new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")))});
        for (DynamicObject unitDyn : unitDyns) {
            set.add(unitDyn.getLong("id"));
        }
        return set;
    }

}
