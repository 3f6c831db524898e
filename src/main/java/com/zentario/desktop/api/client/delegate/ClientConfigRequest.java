package com.zentario.desktop.api.client.delegate;

/**
 * Client configuration request (type 40), sent and received as JSON.
 */
public class ClientConfigRequest {
}
