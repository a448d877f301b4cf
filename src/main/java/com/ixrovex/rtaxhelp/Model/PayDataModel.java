/*
 * Bundles eleven String values in a plain bean with one getter and setter each; no accessor
 * validates, converts or derives anything, so each getter returns exactly what was last set, or
 * null.
 */
package com.ixrovex.rtaxhelp.Model;

public class PayDataModel {
    /**
     * Every field is a String, even amount, payAmount, scoreRate, score2Money and endDate, so
     * callers doing arithmetic or date work must parse them first and cope with null, empty or
     * malformed text.
     */
    private String stAmOfPay;
    private String orderType;
    private String myscore;
    private String amount;
    private String enAmOfPay;
    private String payAmount;
    private String useScore;
    private String endDate;
    private String scoreRate;
    private String score2Money;
    private String orderName;

    public String getStAmOfPay() {
        return stAmOfPay;
    }

    public void setStAmOfPay(String stAmOfPay) {
        this.stAmOfPay = stAmOfPay;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getMyscore() {
        return myscore;
    }

    public void setMyscore(String myscore) {
        this.myscore = myscore;
    }

    /**
     * amount and payAmount are separate fields; setting one leaves the other unchanged, since each
     * setter writes only its own field.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getEnAmOfPay() {
        return enAmOfPay;
    }

    public void setEnAmOfPay(String enAmOfPay) {
        this.enAmOfPay = enAmOfPay;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getUseScore() {
        return useScore;
    }

    public void setUseScore(String useScore) {
        this.useScore = useScore;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getScoreRate() {
        return scoreRate;
    }

    public void setScoreRate(String scoreRate) {
        this.scoreRate = scoreRate;
    }

    public String getScore2Money() {
        return score2Money;
    }

    public void setScore2Money(String score2Money) {
        this.score2Money = score2Money;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }
}
