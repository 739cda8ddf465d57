/*
 * Unaudit plugin for notice bills stored as sou_notice. In the transaction it first reloads every
 * notice by id, resets each entry row's reply status to "1", clears the reply entries and saves
 * the notices. It then takes the operation's bills whose istop flag is true, reloads their istop
 * field from the database and updates those copies with istop set to false. Both steps change
 * freshly loaded objects rather than the operation's own entities.
 */
package kd.scm.sou.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SouNoticeUnAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(SouNoticeUnAuditOp.class);
    private static final String ISTOP = "istop";
    private static final String SOUNOTICE = "sou_notice";
    
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // istop is loaded because the filter in beginOperationTransaction reads it from the
        // operation's entities.
        fieldKeys.add(ISTOP);
        fieldKeys.add("entryentity");

    }
    
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // The reply reset runs and saves first, so the istop reload below happens after that save
        // within the same transaction.
        handleReplyInfo(e);
        // Only bills whose istop value is true contribute their primary keys to the reload.
        final List<Object> topRowsPkIds = Arrays.asList(e.getDataEntities()).stream().filter(row -> (Boolean) row.get(ISTOP))
                .map(row -> row.getPkValue()).collect(Collectors.toList());

        // When no selected bill is on top there is nothing to reset, so the method logs and
        // returns.
        if (CollectionUtils.isEmpty(topRowsPkIds)) {
            SouNoticeUnAuditOp.log.info("SouNoticeUnAuditOp  select untop data is null");
            return;
        }
        // Only the istop field is selected for the matching ids, which is all the update below
        // needs to change.
        final DynamicObject[] dbTops = BusinessDataServiceHelper.load(SOUNOTICE, ISTOP, new QFilter[] {new QFilter("id", "in", topRowsPkIds) });
        if (dbTops.length == 0) {
            SouNoticeUnAuditOp.log.info("SouNoticeUnAuditOp  db untop data is null");
            return;
        }
        List<DynamicObject> dbTopsList = Arrays.asList(dbTops);
        dbTopsList.forEach(row -> row.set(ISTOP, false));
        SaveServiceHelper.update(dbTopsList.toArray(new DynamicObject[dbTopsList.size()]));

    }
    
    private void handleReplyInfo(BeginOperationTransactionArgs e) {
        final List<Object> noticeIds = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The selector includes the reply entry columns, so the reloaded object carries the
        // collection that is cleared below.
        final DynamicObject[] notices = BusinessDataServiceHelper.load(SOUNOTICE, this.getselectedFields(), new QFilter[] {new QFilter("id", "in", noticeIds) });
        for (final DynamicObject notice : notices) {
            final DynamicObjectCollection entryentity = notice.getDynamicObjectCollection("entryentity");
            for (final DynamicObject supEntry : entryentity) {
            	// "1" is written back on every supplier row, the status that replaces the "2" set
            	// by the audit plugin.
            	supEntry.set("replystatus", "1");
            }
            // Setting replyentity to null clears the reply rows with their attachment, name, time
            // and text before the save.
            notice.set("replyentity", null);
        }
        SaveServiceHelper.save(notices);
    }
    
    private String getselectedFields() {
        return "istop,entryentity.replystatus,replyentity.attachment, replyentity.replyname, replyentity.replytime,replyentity.replytext";
    }
}
