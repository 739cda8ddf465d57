/*
 * Decides whether bidding may start on sou_bidbill bills. validate first requires at least one
 * supquoentry row. It then rejects by bidstatus (ended, confirmed or executed, already bidding,
 * evaluating) or by an open date still in the future, with the first matching case winning. Next
 * it compares the raw row count with bidnumber. Last, countEnrollSupplier counts the qualified
 * suppliers and writes a reason for each unqualified one into a shared StringBuffer, one per line.
 * When too few qualify, validate splits those lines into separate errors.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;

public class SouBidStartValidator extends AbstractValidator {
    
    /**
     * Returns the entityKey field, which initializeConfiguration pins to "sou_bidbill".
     */
    @Override
    public String getEntityKey(){
    	return this.entityKey;
    }
    
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.entityKey = "sou_bidbill";
	}

	@Override
	public void initialize() {
		super.initialize();
	}
    
    
    @Override
    public void validate() {
    	for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject model = rowDataEntity.getDataEntity();
			String bidStatus = model.getString("bidstatus");
			int bidNum = model.getInt("bidnumber");// 参与供应商家数
			Date opendate = model.getDate("opendate"); //预计开始时间
			DynamicObjectCollection col = model.getDynamicObjectCollection("supquoentry");
			// A null or empty supplier collection skips all other checks and gets the single "no
			// supplier enrolled" error.
			if(col != null && col.size() > 0) {
				// Each status test guards against null, so a bill with no bidstatus falls through
				// to the open-date check.
				if(bidStatus != null && bidStatus.equals(BidStatusEnum.END.getVal())){
					addErrorMessage(rowDataEntity, ResManager.loadKDString("已流标无法开始竞价启动。", "SouBidStartValidator_1",
							"scm-sou-opplugin", new Object[0]));
				}else if(bidStatus != null && (bidStatus.equals(BidStatusEnum.CONFIRMED.getVal()) || bidStatus.equals(BidStatusEnum.EXECUTED.getVal()))){
					addErrorMessage(rowDataEntity, ResManager.loadKDString("项目已定标，无法启动竞价。", "SouBidStartValidator_2",
							"scm-sou-opplugin", new Object[0]));
				}else if(bidStatus != null && bidStatus.equals(BidStatusEnum.BIDDING.getVal())){
					addErrorMessage(rowDataEntity, ResManager.loadKDString("项目已在竞价中。", "SouBidStartValidator_3",
							"scm-sou-opplugin", new Object[0]));
				}else if(bidStatus != null && bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
					addErrorMessage(rowDataEntity, ResManager.loadKDString("项目正在评标中，不能启动竞价。", "SouBidStartValidator_4",
							"scm-sou-opplugin", new Object[0]));
				}else if(opendate != null && opendate.after(TimeServiceHelper.now())){
					 addErrorMessage(rowDataEntity, ResManager.loadKDString("预计竞价开始时间未到，不能开启竞价。", "SouBidStartValidator_6",
                             "scm-sou-opplugin", new Object[0]));
				}else{
					// The raw row count is checked first. If even the rows fall short of bidNum
					// (for example 2 rows against 3), no status inspection is needed.
					if(col.size()<bidNum){
						addErrorMessage(rowDataEntity,MessageFormat.format(ResManager.loadKDString("参与供应商少于{0}家。",
								"SouBidStartValidator_7", "scm-sou-opplugin", new Object[0]),
								bidNum));
					}else{
						StringBuffer strBuffer=new StringBuffer();//报错提示
						//先对参与供应商数量进行遍历
						int supplierCount=countEnrollSupplier(strBuffer,model);
						// Per-supplier reasons are reported only when the qualified count is
						// short. If enough suppliers qualify, the reasons collected for the others
						// are dropped.
						if(supplierCount<bidNum){
							// The count can fall short with an empty buffer, for example through
							// rows with no supplier or no status, or through status combinations
							// that add no message. In that case the generic shortfall message is
							// used.
							if(strBuffer.length()==0) {
								addErrorMessage(rowDataEntity,MessageFormat.format(ResManager.loadKDString("参与供应商少于{0}家。",
										"SouBidStartValidator_7", "scm-sou-opplugin", new Object[0]),
										bidNum));
							}else{
								// Each reason ends with '\n', and split drops trailing empty
								// strings, so no blank error is added.
								String[] arrStr=strBuffer.toString().split("\n");
								for(int i=0;i<arrStr.length;i++) {
									addErrorMessage(rowDataEntity, arrStr[i]);
								}
							}
							
						}
					}
				}
			}else{
				addErrorMessage(rowDataEntity, ResManager.loadKDString("没有供应商报名，不允许启动竞价。", "SouBidStartValidator_0",
						"scm-sou-opplugin", new Object[0]));
			}
    	}
    }
    
    /**
     * Counts the suppliers that qualify, branching on checktype "1", "3" or any other value and on
     * whether cashdeposit is zero. Reasons for unqualified suppliers are appended to the caller's
     * buffer.
     */
    private int countEnrollSupplier(StringBuffer strBuffer,DynamicObject bidObj){
    	int supplierCount=0;
    	String supentrystatus="";//参与供应商报名状态
    	Date suppaydate=null;//缴纳保证金时间
    	DynamicObjectCollection supquoentryCol=bidObj.getDynamicObjectCollection("supquoentry");
    	String checktype=bidObj.getString("checktype");
    	BigDecimal cashdeposit=bidObj.getBigDecimal("cashdeposit");//现金保证金
    	String supplierName="";
    	for (DynamicObject dynamicObject : supquoentryCol) {
    		supentrystatus=dynamicObject.getString("supentrystatus");
    		suppaydate=dynamicObject.getDate("suppaydate");
    		DynamicObject entrysupplier=dynamicObject.getDynamicObject("entrysupplier");
    		// Rows without a supplier are neither counted nor reported.
    		if(entrysupplier==null){
    			continue;
    		}
			supplierName=entrysupplier.getString("name");
    		// Rows with an empty status are likewise ignored.
    		if(null != supentrystatus && !"".equals(supentrystatus)){
    			// For checktype "1", a zero deposit needs BEENEXAMINED. A nonzero deposit needs
    			// RECEIPTDEPOSIT, and a BEENEXAMINED supplier there is reported as not having paid
    			// the deposit.
    			if("1".equals(checktype)){
    				//必要
    				if(cashdeposit.compareTo(BigDecimal.ZERO)==0){
    					if(SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){
    						supplierCount++;
    					}else if(SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)){
    						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
    								"SouBidStartValidator_8", "scm-sou-opplugin", new Object[0]),
    								supplierName)).append('\n');
						}else{
							strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未资审。",
									"SouBidStartValidator_9", "scm-sou-opplugin", new Object[0]), 
									supplierName)).append('\n');
    					}
    				}else{
    					if(SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)){
    						supplierCount++;
    					}else if(SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){//已资审未提交保证金
        					strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未交保证金。",
        							"SouBidStartValidator_10", "scm-sou-opplugin", new Object[0]),
        							supplierName)).append('\n');
        				}else if(SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)){
        					strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
        							"SouBidStartValidator_8", "scm-sou-opplugin", new Object[0]), 
        							supplierName)).append('\n');
						}else{
							strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未资审。",
									"SouBidStartValidator_9", "scm-sou-opplugin", new Object[0]), supplierName)).append('\n');
						}
    				}
    			}else{
    				//非必要
    				if(cashdeposit.compareTo(BigDecimal.ZERO)==0){
    					// For checktype "3" with a zero deposit, only BEENEXAMINED counts, and
    					// every other status is reported as not enrolled.
    					if("3".equals(checktype)){
        					if(SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){
        						supplierCount++;
        					}else{
        						//未报名
        						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未报名。",
        								"SouBidStartValidator_11", "scm-sou-opplugin", new Object[0]),
        								supplierName)).append('\n');
        					}
        				}else if(SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus) 
        						||SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){
        					// For other checktypes with a zero deposit, BEEXAMINING also counts.
        					// Statuses other than HAVEREFUSED are left uncounted without a
        					// message.
        					supplierCount++;
        				}else if(SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)){
        					strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
        							"SouBidStartValidator_8", "scm-sou-opplugin", new Object[0]), supplierName)).append('\n');
        				}
    				}else{
    					// For checktype "3" with a deposit, only RECEIPTDEPOSIT counts.
    					// HAVEREFUSED and unlisted statuses add no message.
    					if("3".equals(checktype)){
        					if(SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)){
        						supplierCount++;
        					}else if(SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus) 
            						||SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){
            					strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未交保证金。",
            							"SouBidStartValidator_10", "scm-sou-opplugin", new Object[0]),
            							supplierName)).append('\n');
            				}
        				}else{
        					// For other checktypes with a deposit, BEENEXAMINED counts only once
        					// suppaydate is set. For example, BEENEXAMINED with a null suppaydate
        					// is reported as deposit not paid.
        					if(SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)||(
        							SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)&&suppaydate!=null)){
        						supplierCount++;
        					}else if(SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)||(
        							SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)&&suppaydate==null)){
        						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未交保证金。",
        								"SouBidStartValidator_10", "scm-sou-opplugin", new Object[0]),
        								supplierName)).append('\n');
        					}else if(SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)){
        						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
        								"SouBidStartValidator_8", "scm-sou-opplugin", new Object[0]),
        								supplierName)).append('\n');
        					}
        				}
    				}
    			}
    			
    		}
		}
		return supplierCount;
    }
}
