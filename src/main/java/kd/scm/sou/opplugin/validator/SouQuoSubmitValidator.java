/*
 * Validates supplier quotes for the sou_quote entity on submit. For each quote with a supplier, it
 * loads the linked inquiry by bill number and asks the remote verifyQuote service through
 * DispatchServiceHelper; a "false" result adds that service's message and skips the remaining
 * checks for the quote. Otherwise beforeSubmit combines two passes over the material rows:
 * checkQuo collects hard errors and counts quoted rows, and fitNullValue builds a warning about
 * missing prices or tax rates. beforeSubmit then chooses between an error, a warning or nothing.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;

/**
 * 寻源 -- 报价单提交校验器
 */
public class SouQuoSubmitValidator extends AbstractValidator {

    @Override
    public String getEntityKey() {

        // Returns the key set in initializeConfiguration, so it reads sou_quote only after that
        // method has run.
        return this.entityKey;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.entityKey = "sou_quote";
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 获取并校验报价
            DynamicObject model = rowDataEntity.getDataEntity();
            long supplierId = model.getLong("supplier_id");
            // A supplier id of 0 skips the remote verification and goes straight to beforeSubmit.
            if (supplierId != 0) {
                // The quote's inquiryno is matched against the inquiry billno; only the first
                // loaded inquiry is sent to the service, and when nothing matches the quote falls
                // through to beforeSubmit.
                QFilter qFilter = new QFilter("billno", "=", model.getString("inquiryno"));
                DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry",
                    "billno,isautofillprice,turns,supscope,entryentity.supplier,entryentity.supentrystatus,entryentity.supplierbizstatus,entryentity.canshow,entryentity.entryturns,entryentity.deadline",
                    new QFilter[] {qFilter});
                if (inquiries != null && inquiries.length > 0) {
                    List<Long> supplierIds = new ArrayList<>();
                    supplierIds.add(supplierId);
                    Map<String, Object> result = validateQuoteInfo(inquiries[0].getPkValue(), supplierIds);
                    // Only the string "false" under the key "succed" counts as failure; continue
                    // skips beforeSubmit, so a rejected quote gets only the remote message.
                    if ("false".equals(result.get("succed"))) {
                        this.addErrorMessage(rowDataEntity, result.get("message").toString());
                        continue;
                    }
                }
            }
            beforeSubmit(model, rowDataEntity);
        }

    }

    private Map<String, Object> validateQuoteInfo(Object pkValue, List<Long> supplierIds) {
        // The service result is cast unchecked to a map whose keys validate reads.
        Object verifyRes = DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoInquiryService", "verifyQuote", new Object[] {pkValue, supplierIds});
        return (Map<String, Object>)verifyRes;
    }

    /**
     * 提交前异常校验
     *
     * @param quoteBill 当前单据包
     */
    private void beforeSubmit(DynamicObject quoteBill, ExtendedDataEntity rowDataEntity) {
        boolean totalinquiry = quoteBill.getBoolean("totalinquiry");
        DynamicObjectCollection coll = quoteBill.getDynamicObjectCollection("materialentry");
        StringBuilder errorInfo = new StringBuilder();
        // Both passes always run before the decision. Example: five rows, three with a positive
        // tax price, totalinquiry set and no row errors gives the quote-every-item error; with
        // totalinquiry unset, a non-empty fitNullValue text becomes a warning instead.
        int quoCount = checkQuo(coll, errorInfo);
        String content = fitNullValue(quoteBill, coll);
        if (coll.size() > quoCount && totalinquiry && StringUtils.isBlank(errorInfo.toString())) {
            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("询价单是整单询价，必须对全部商品进行报价。",
                "SouQuoSubmitValidator_2", "scm-sou-opplugin", new Object[0]));
            return;
        } else if (!content.isEmpty() || StringUtils.isNotBlank(errorInfo.toString())) {
            // Row errors from checkQuo take priority; the fitNullValue text is used only when
            // there are none, and an error replaces the warning when no row was quoted.
            if (StringUtils.isNotBlank(errorInfo.toString())) {
                this.addErrorMessage(rowDataEntity, errorInfo.toString());
            } else {
                if (quoCount == 0) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请至少对一个商品进行有效报价。",
                        "SouQuoSubmitValidator_3", "scm-sou-opplugin", new Object[0]));
                } else {
                    this.addWarningMessage(rowDataEntity, content);
                }
            }
            return;
        }
    }

    /**
     * 报价单提交校验
     *
     * @param dynamicObjectsParam
     * @return 有效报价行数
     */
    private int checkQuo(DynamicObjectCollection dynamicObjectsParam, StringBuilder errorInfo) {
        // Only rows with a tax price above zero count as quoted and are checked; i counts all
        // rows, so messages use 1-based grid positions.
        int quoCount = 0;
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            i++;
            BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
            DynamicObject quoteCurr = dynamicObject.getDynamicObject("quotecurr");
            BigDecimal rate = dynamicObject.getBigDecimal("exrate");
            BigDecimal amount = dynamicObject.getBigDecimal("amount");
            BigDecimal taxAmount = dynamicObject.getBigDecimal("taxamount");
            if (taxPrice != null && BigDecimal.ZERO.compareTo(taxPrice) < 0) {
                if (quoteCurr == null || dynamicObject.getLong("quotecurr_id") == 0) {
                    errorInfo.append(MessageFormat.format(
                        ResManager.loadKDString("第{0}行报价币种为空。", "SouQuoSubmitValidator_4", "scm-sou-opplugin",
                            new Object[0]),
                        i));
                    errorInfo.append('\n');
                }
                // A rate of zero or less is treated like a missing rate.
                if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
                    errorInfo.append(MessageFormat.format(
                        ResManager.loadKDString("第{0}行汇率为空,请与采购商联系维护汇率关系。", "SouQuoSubmitValidator_12",
                            "scm-sou-opplugin", new Object[0]),
                        i));
                    errorInfo.append('\n');
                }
                // && binds tighter than ||, so this fires when amount is a non-null zero or tax
                // amount is a non-null zero; null amounts do not trigger it.
                if (amount != null && BigDecimal.ZERO.compareTo(amount) == 0
                    || (taxAmount != null && BigDecimal.ZERO.compareTo(taxAmount) == 0)) {
                    errorInfo
                        .append(MessageFormat.format(ResManager.loadKDString("第{0}行未税金额或含税金额为空,请确认价格数据是否正确。",
                            "SouQuoSubmitValidator_13", "scm-sou-opplugin", new Object[0]), i));
                    errorInfo.append(System.lineSeparator());
                }
                quoCount++;
            }
        }
        return quoCount;
    }

    /**
     * 校验单价及税率并返回提示内容
     *
     * @param quoteBill
     * @param coll
     */
    public String fitNullValue(DynamicObject quoteBill, DynamicObjectCollection coll) {
        // Each row's problems are gathered in contentRow, which is cleared at the start of every
        // row, so only flagged rows add text after the header line.
        Object taxType = quoteBill.get("taxtype");
        int rowCount = 1;
        boolean isShowWarning = false;
        StringBuilder content =
            new StringBuilder(ResManager.loadKDString("商品明细分录有商品未填税率（税率为0）或报价：",
                "SouQuoSubmitValidator_8", "scm-sou-opplugin", new Object[0]));
        content.append('\n');
        StringBuilder contentRow = new StringBuilder();
        for (DynamicObject dynamicObject : coll) {
            contentRow.setLength(0);
            boolean isLineWarning = false;
            // The two tax-inclusive types check taxprice, the tax-exclusive type checks price, and
            // the tax rate below is checked for every type; values of zero or less count as empty.
            if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
                BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
                if (taxPrice == null || BigDecimal.ZERO.compareTo(taxPrice) >= 0) {
                    contentRow.append(
                        MessageFormat.format(
                            ResManager.loadKDString("第{0}行含税单价为空。", "SouQuoSubmitValidator_9", "scm-quo-opplugin",
                                new Object[0]),
                            rowCount));
                    isShowWarning = true;
                    isLineWarning = true;
                }
            }
            if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
                // 判断单价是否为空
                BigDecimal price = dynamicObject.getBigDecimal("price");
                if (price == null || BigDecimal.ZERO.compareTo(price) >= 0) {
                    contentRow
                        .append(MessageFormat.format(ResManager.loadKDString("第{0}行单价为空；", "SouQuoSubmitValidator_14",
                            "scm-quo-opplugin", new Object[0]), rowCount));
                    isShowWarning = true;
                    isLineWarning = true;
                }
            }
            BigDecimal taxRate = dynamicObject.getBigDecimal("taxrate");
            if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) >= 0) {
                contentRow.append(
                    MessageFormat.format(
                        ResManager.loadKDString("第{0}行税率为空（税率为0）；", "SouQuoSubmitValidator_11",
                            "scm-quo-opplugin", new Object[0]),
                        rowCount));
                isShowWarning = true;
                isLineWarning = true;
            }
            // 替换末尾标点为换行
            if (isLineWarning && contentRow.length() > 5) {
                // The last character, the closing punctuation of the row's final message, becomes
                // a newline. Example: row 2 with a zero tax rate adds its tax-rate message with
                // the trailing "；" turned into "\n".
                content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
            }
            rowCount++;
        }
        // 有移动端税率参数时不提示
        String mobTaxRateParam = getOption().getVariables().get("mobopvartaxrate");
        // When nothing was flagged, or the mobopvartaxrate option variable is non-empty, the text
        // is emptied, so beforeSubmit receives an empty string.
        if (!isShowWarning || StringUtils.isNotEmpty(mobTaxRateParam)) {
            // 没有异常，清空提示消息
            content.setLength(0);
        }
        return content.toString();
    }
}
