/*
 * Adds no fields, so only the inherited message, status and status code are read.
 */
package com.talnofen.vanilla.models;

public class DetailDescriptionsResponse extends BaseResponse {
}
