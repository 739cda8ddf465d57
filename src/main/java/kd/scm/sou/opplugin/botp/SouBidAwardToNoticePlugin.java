/*
 * Limits the conversion's source rows to quote summary entries whose supplier is not 0 and whose
 * isbid flag is true, and leaves field mapping to the inherited template step.
 */
package kd.scm.sou.opplugin.botp;

import java.util.List;

import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;

public class SouBidAwardToNoticePlugin extends SouToNoticePlugin {
    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e){
        List<QFilter> qFilters = e.getQFilters();
        QFilter filter = new QFilter("quosumentry.supplier", "!=", 0).and("quosumentry.isbid", "=", true);
        qFilters.add(filter);
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e){
        // Nothing follows the template call, so this method has no further effect whichever value
        // the call returns.
        if (afterFieldMappByTemplate(e)) {
            return;
        }
    }

}
