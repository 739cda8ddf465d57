/*
 * Ladder-price checks come from AbstractLadderValidator; this subclass only supplies the source
 * "sou" through validateSource.
 */
package kd.scm.sou.opplugin.validator;

import kd.scm.soucore.validator.AbstractLadderValidator;

/**
 * 阶梯价格校验器
 */
public class SouLadderPriceValidator extends AbstractLadderValidator {

    /**
     * 获取来源
     * 
     * @return 来源
     */
    @Override
    protected String validateSource(){
        return "sou";
    }

}
