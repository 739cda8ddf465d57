/*
 * Before the transaction, rebuilds the link rows on comparison bill material rows so that they
 * point at inquiry rows. It collects the quote bill and quote row ids from srcbillid and
 * srcentryid across all bills and makes one call to ISouInquiryRelationService, which returns
 * inquiry pairs keyed by quote row id. Then, for each row that has pairs, it removes links whose
 * source table is the inquiry material table and adds one link per pair.
 */
package kd.scm.sou.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.sou.service.ISouInquiryRelationService;
import kd.scm.sou.servicehelper.ServiceFactory;
import kd.scm.soucore.entity.SouEntryPairInfo;

public class SouCompareBotpRelationOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The link sub-entry fields must be loaded so that existing link rows can be read, removed
        // and added.
        e.getFieldKeys().add("materialentry.materialentry_lk_stableid");
        e.getFieldKeys().add("materialentry.materialentry_lk_sbillid");
        e.getFieldKeys().add("materialentry.materialentry_lk_sid");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The table definitions supply the entry key and the inquiry table id. The id is written
        // to stableid and used to pick which links to replace.
        TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine("sou_compare", "materialentry");
        TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine("sou_inquiry", "materialentry");

        DynamicObject[] dataEntities = e.getDataEntities();

        Set<Long>quoteEntryIds = new HashSet<>();
        Set<Long>quoteBillIds = new HashSet<>();

        for (DynamicObject souCompare : dataEntities) {
            DynamicObjectCollection rows = souCompare.getDynamicObjectCollection(targetTableDefine.getEntityKey());
            for (DynamicObject row : rows) {
                // The sets remove duplicates across all selected bills, so the service is called
                // only once.
                quoteEntryIds.add(row.getLong("srcentryid"));
                quoteBillIds.add(row.getLong("srcbillid"));
            }
        }
        ISouInquiryRelationService service = (ISouInquiryRelationService) ServiceFactory.getService(ISouInquiryRelationService.class);
        Map<Long, List<SouEntryPairInfo>> relationInfoMap = service.getQuoteInquiryRelation(quoteBillIds, quoteEntryIds);

        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(targetTableDefine.getEntityKey());
            DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
            // Link rows are rebuilt only when the entry type has a "materialentry_lk" sub-entry.
            if (properties.containsKey(targetTableDefine.getEntityKey() + "_lk")) {
                for (DynamicObject row : rows) {
                    DynamicObjectCollection linkRows = row.getDynamicObjectCollection(targetTableDefine.getEntityKey() + "_lk");

                    Long srcentryid = row.getLong("srcentryid");
                    List<SouEntryPairInfo> linkUpNodes = relationInfoMap.get(srcentryid);
                    // Rows with no pairs in the map keep their existing links unchanged.
                    if (linkUpNodes != null && StringUtils.isNotBlank(srcentryid)) {
                        // Old inquiry links are removed before new ones are added, so a repeated
                        // run does not duplicate them. Links from any other source table are kept.
                        linkRows.removeIf(existingLink -> existingLink.getLong("materialentry_lk_stableid") == srcTableDefine.getTableId());

                        // Each inquiry pair adds one link row that holds the source bill id and
                        // source row id.
                        for (SouEntryPairInfo linkUpNode : linkUpNodes) {
                            DynamicObject linkRow = linkRows.addNew();
                            linkRow.set("materialentry_lk_stableid", srcTableDefine.getTableId());
                            linkRow.set("materialentry_lk_sbillid", linkUpNode.getSrcBillId());
                            linkRow.set("materialentry_lk_sid", linkUpNode.getSrcEntryId());
                        }
                    }
                }

            }
        }
    }
}
