package kd.scm.sou.opplugin;

import kd.scm.soucore.oppplugin.QuoteDelete4CostItemOp;

/**
 * 报价单删除
 */
public class SuoQuoteDeleteOp extends QuoteDelete4CostItemOp {
}
