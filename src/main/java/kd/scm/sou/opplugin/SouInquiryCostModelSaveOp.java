/*
 * After the operation transaction, creates or refreshes one pbd_billcostmodel record for each
 * inquiry whose enablecostitem flag is set. Existing records are found by srcbill, which equals
 * the inquiry id, and are loaded in a single query. Each record's entry rows are rebuilt from the
 * inquiry's material rows, carrying the material, the cost model and the source row id. All
 * records are then saved in one call.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SouInquiryCostModelSaveOp extends AbstractOperationServicePlugIn {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("materialentry.srcbillid");
		fieldKeys.add("materialentry.srcentryid");
		fieldKeys.add("materialentry.id");
		fieldKeys.add("materialentry.costmodel.id");

		fieldKeys.add("materialentry.material.id");
		fieldKeys.add("materialentry.material");
		fieldKeys.add("materialentry.costmodel");
		fieldKeys.add("enablecostitem");

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObject inquiry = null;
		// Only bills with enablecostitem set enter the id list and the map, so the rest of the
		// method ignores every other bill.
		Map<Long, DynamicObject> inquiryMap = new HashMap<>(dataEntities.length);
		List<Long> srcbillids = new ArrayList<>(dataEntities.length);
		for(int i =0;i<dataEntities.length;i++){
			inquiry = dataEntities[i];
			if(inquiry.getBoolean("enablecostitem")){
				srcbillids.add(inquiry.getLong("id"));
				inquiryMap.put(inquiry.getLong("id"),inquiry);
			}
		}

		// Nothing is loaded or saved when no bill in the batch has cost items enabled.
		if(srcbillids.size()==0){
			return ;
		}

		DynamicObject [] bills = getBillCostModel(srcbillids);
		List<DynamicObject> newBills = new ArrayList<>(srcbillids.size());
		DynamicObject bill = null;
		for(Long billId : srcbillids){
			DynamicObject inquiryBill = inquiryMap.get(billId);
			if(inquiryBill == null){
				continue;
			}
			bill = findBillById(bills,billId);
			if(bill==null){
				// With no stored record for this inquiry, a fresh pbd_billcostmodel object is
				// created and later saved as a new record.
				bill = BusinessDataServiceHelper.newDynamicObject("pbd_billcostmodel");
			}
			bill.set("srcbill",billId);
			buildBillEntry(bill,inquiryBill);
			newBills.add(bill);

		}

		// The save below takes the entity type from the last processed bill and applies it to the
		// whole list.
		if(bill==null || newBills == null || newBills.size()<=0){
			return ;
		}

		BusinessDataServiceHelper.save(bill.getDataEntityType(),newBills.toArray(new DynamicObject[newBills.size()]));

	}

	/**
	 * Scans the loaded records in order. It returns null as soon as it meets a record whose
	 * srcbill is null; otherwise it returns the first record whose srcbill equals billId, or null
	 * when none does.
	 */
	private DynamicObject findBillById(DynamicObject[] bills,Long billId){
		for(DynamicObject bill : bills){
			if(bill.get("srcbill")==null){
				return null;
			}
			if(billId.equals(bill.get("srcbill"))){
				return bill;
			}
		}
		return null;

	}

	private void buildBillEntry(DynamicObject bill,DynamicObject inquiryBill){
		DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("entryentity");
		// Clearing first makes each save replace the record's rows rather than add to them, so an
		// inquiry with three material rows saved twice still has three cost-model rows.
		billEntries.clear();
		DynamicObjectCollection inquiryEntries = inquiryBill.getDynamicObjectCollection("materialentry");
		for(DynamicObject inquiryEntry : inquiryEntries){
			DynamicObject billEntry =billEntries.addNew();
			// srcbillentryid ties each cost-model row to the id of its inquiry material row.
			billEntry.set("srcbillentryid",inquiryEntry.getLong("id"));

			billEntry.set("materiel",inquiryEntry.get("material"));
			billEntry.set("costmodel",inquiryEntry.get("costmodel"));

		}

	}

	/**
	 * One "in" query loads all matching records with only the header link and the entry columns
	 * used above.
	 */
	private DynamicObject[] getBillCostModel(List<Long> srcbillids){
		QFilter filter = new QFilter("srcbill", "in", srcbillids);
		return BusinessDataServiceHelper.load("pbd_billcostmodel","entryentity.srcbillentryid,srcbill,id,entryentity.materiel,entryentity.srcbillentryid,entryentity.costmodel",
				new QFilter[] { filter });


	}
}
