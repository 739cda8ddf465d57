/*
 * Submits inquiry bills. It loads header, supplier, ladder and cost-item fields and registers
 * SouInquirySubmitValidator. When the transaction begins, for each bill whose openladder is "1",
 * it passes every material row's ladder sub-entries to LadderPriceHelper.handleLastLadderEntry,
 * and it defaults an empty enablecostitem to "0".
 */
package kd.scm.sou.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.sou.opplugin.validator.SouInquirySubmitValidator;
import kd.scm.soucore.helper.LadderPriceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SouInquirySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // openladder, enablecostitem and materialentry.laddersubentry.ladderqtyto are the fields
        // read or changed in beginOperationTransaction. The rest are loaded for the validator and
        // the save.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("supscope");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("materialentry.unit");
        e.getFieldKeys().add("datefrom");
        e.getFieldKeys().add("checkperm");
        e.getFieldKeys().add("dateto");
        e.getFieldKeys().add("delidate");
        e.getFieldKeys().add("supcurrtype");
        e.getFieldKeys().add("exchtype");
        e.getFieldKeys().add("ratedate");
        e.getFieldKeys().add("entryentity.supplier_id");
        e.getFieldKeys().add("entryentity.supplier");
        e.getFieldKeys().add("entryentity.supplier.name");
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("org.name");
        e.getFieldKeys().add("org.name");
        e.getFieldKeys().add("openladder");
        e.getFieldKeys().add("enablecostitem");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("creator_id");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("modifytime");
        // This ladder field belongs to the sub-entry collection handed to
        // LadderPriceHelper.handleLastLadderEntry below.
        e.getFieldKeys().add("materialentry.laddersubentry.ladderqtyto");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            String openladder = bill.getString("openladder");
            // Ladder handling runs only when openladder is the string "1". Any other value,
            // including an empty one, skips it.
            if ("1".equals(openladder)) {
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject materialRow : entryCol) {
                    // Each material row's ladder sub-entries are passed to
                    // LadderPriceHelper.handleLastLadderEntry on their own.
                    DynamicObjectCollection laddersubentry = materialRow.getDynamicObjectCollection("laddersubentry");
                    LadderPriceHelper.handleLastLadderEntry(laddersubentry);
                }
            }
            String enablecostitem = bill.getString("enablecostitem");
            // An empty value is replaced by "0", so every submitted bill carries an explicit
            // value. A non-empty value is kept as it is.
            if (StringUtils.isEmpty(enablecostitem)) {
                bill.set("enablecostitem", "0");
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouInquirySubmitValidator());
    }

}
