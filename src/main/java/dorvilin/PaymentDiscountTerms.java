/*
 * Immutable holder of discount terms that Mustang reads through its payment discount interface.
 * The one-argument constructor leaves the base date null, the period measure 0 and the unit code
 * null, so only the percentage is supplied; here it comes from readPaymentTerms.
 */
package dorvilin;

import java.math.BigDecimal;
import java.util.Date;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;

public class PaymentDiscountTerms implements IZUGFeRDPaymentDiscountTerms {
    private final BigDecimal percentage;
    private final Date baseDate;
    private final int basePeriodMeasure;
    private final String basePeriodUnitCode;

    public PaymentDiscountTerms(BigDecimal percentage) {
        this(percentage, null, 0, null);
    }

    public PaymentDiscountTerms(BigDecimal percentage, Date baseDate, int basePeriodMeasure, String basePeriodUnitCode) {
        this.percentage = percentage;
        this.baseDate = baseDate;
        this.basePeriodMeasure = basePeriodMeasure;
        this.basePeriodUnitCode = basePeriodUnitCode;
    }

    @Override
    public BigDecimal getCalculationPercentage() {
        return this.percentage;
    }

    @Override
    public Date getBaseDate() {
        return this.baseDate;
    }

    @Override
    public int getBasePeriodMeasure() {
        return this.basePeriodMeasure;
    }

    @Override
    public String getBasePeriodUnitCode() {
        return this.basePeriodUnitCode;
    }
}
