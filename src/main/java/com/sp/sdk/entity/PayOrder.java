/*
 * Mutable record for one payment. Product fields describe what is bought, account and order fields
 * identify the buyer and order, and status, msg and result carry the outcome returned through
 * PayCallback.
 */
package com.sp.sdk.entity;

/**
 * 支付订单及结果
 */
public class PayOrder {
    private int status;
    private String msg;
    /**
     * A String, matching the String money parameter of pay on both interfaces.
     */
    private String money;
    private String extendInfo;
    private String account;
    private String accountname;
    private String orderid;
    private boolean processing;
    private String productid;
    private String productname;
    private String productdesc;
    /**
     * Raw outcome text kept separately from the numeric status and msg.
     */
    private String result;

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public String getMoney() { return money; }
    public void setMoney(String money) { this.money = money; }
    public String getExtendInfo() { return extendInfo; }
    public void setExtendInfo(String extendInfo) { this.extendInfo = extendInfo; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getAccountname() { return accountname; }
    public void setAccountname(String accountname) { this.accountname = accountname; }
    public String getOrderid() { return orderid; }
    public void setOrderid(String orderid) { this.orderid = orderid; }
    public boolean isProcessing() { return processing; }
    public void setProcessing(boolean processing) { this.processing = processing; }
    public String getProductid() { return productid; }
    public void setProductid(String productid) { this.productid = productid; }
    public String getProductname() { return productname; }
    public void setProductname(String productname) { this.productname = productname; }
    public String getProductdesc() { return productdesc; }
    public void setProductdesc(String productdesc) { this.productdesc = productdesc; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
}
