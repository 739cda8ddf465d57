/*
 * Fills missing exchange rates on quote material entries during the save transaction. For each
 * bill whose local currency, currency and org are all set, an entry without a quote currency takes
 * the bill currency. An entry whose rate is null or zero gets a rate from BaseDataServiceHelper,
 * converting the entry's quote currency to the bill currency with the bill's exchange rate type
 * and rate date. Bills missing any of the three header values are left unchanged.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SouQuoteSaveOp  extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("loccurr");
		e.getFieldKeys().add("curr");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("exchtype");
		e.getFieldKeys().add("materialentry.exrate");
		e.getFieldKeys().add("materialentry.quotecurr");
		e.getFieldKeys().add("materialentry.entryquotation");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] entities = e.getDataEntities();
		//根据币别计算汇率
		for (DynamicObject dyn : entities) {
			DynamicObject loccurr = dyn.getDynamicObject("loccurr");
			DynamicObject curr= dyn.getDynamicObject("curr");
			//组织
			DynamicObject org= dyn.getDynamicObject("org");
			//汇率类型
			DynamicObject exchtype = dyn.getDynamicObject("exchtype");
			//汇率日期
			Date ratedate = dyn.getDate("ratedate");
			//判断数据准备是否充足
			if(loccurr != null &&curr !=null && org !=null) {
				
				DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : entrys) {
					//汇率
					BigDecimal exrate = entry.getBigDecimal("exrate");
					//换算方式
					String entryquotation = entry.getString("entryquotation");
					//明细币别
					DynamicObject quotecurr = entry.getDynamicObject("quotecurr");
					// The currency default is applied before the rate check, so it is kept even on
					// rows whose existing rate is left alone.
					if(quotecurr ==null) {
						entry.set("quotecurr", curr);
						quotecurr = curr;
					}
					
					// A rate that is already set and nonzero is kept. Zero at any scale triggers a
					// lookup.
					if(exrate != null && BigDecimal.ZERO.compareTo(exrate) != 0) {
						continue;
					}
					// "0" passes false as the quote type flag; any other value, including null,
					// passes true.
					boolean  quotationType= !"0".equals(entryquotation);
					// exchtype is not part of the header null check, so the bill must carry a rate
					// type whenever a lookup is reached. Primary keys are cast to Long.
					BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType((Long) quotecurr.getPkValue(), (Long) curr.getPkValue(), (Long) exchtype.getPkValue(),ratedate, quotationType);
					entry.set("exrate", rate);
				}
				
			}
			
		}
		
	}
	
}
