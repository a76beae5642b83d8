/*
 * Plain holder for one product's details, filled from the service's JSON by ProductDetailsQuery.
 */
package com.dallania.billing;

/**
 * 产品实体
 *
 */
public final class Product {
    public String productId;
    public String description;
    public String price;
    public String title;
    public long priceAmountMicros; 
    public String priceCurrencyCode;      
    public String type;
}
