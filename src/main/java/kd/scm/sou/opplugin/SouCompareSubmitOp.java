/*
 * Handles the submit operation for compare bills. It requests the header and entry fields that the
 * submit step and its validator read, and it registers that validator. Inside the transaction it
 * normalizes the push-result flag, so every value other than "1" becomes "0".
 */
package kd.scm.sou.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.sou.opplugin.validator.SouCompareSubmitValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc: 比价单提交操作
 */
@SdkDeprecated
public class SouCompareSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Field key of the inquiry number, requested together with the other header fields.
     */
    private static final String INQUIRY_NO = "inquiryno";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("datefrom");
        e.getFieldKeys().add("dateto");
        e.getFieldKeys().add("delidate");
        e.getFieldKeys().add("pushresult");
        e.getFieldKeys().add(INQUIRY_NO);
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.negotiable");
        e.getFieldKeys().add("materialentry.material.number");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only delegates to the base class; no extra work runs here before the transaction.
        super.beforeExecuteOperationTransaction(e);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dyns = e.getDataEntities();
        for (DynamicObject dyn : dyns) {
            String pushresult = dyn.getString("pushresult");
            // A null, empty or any other value is reset to "0"; only an existing "1" is kept as it
            // is.
            if(!"1".equals(pushresult)){
                dyn.set("pushresult", "0");
            }
        }
    }

    /**
     * Registers the submit validator each time this operation runs.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouCompareSubmitValidator());
    }
}
