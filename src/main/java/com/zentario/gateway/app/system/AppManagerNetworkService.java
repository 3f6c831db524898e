/*
 * Registers DefaultNetworkService's behavior, unchanged, as a Spring service for the app manager.
 */
package com.zentario.gateway.app.system;

import com.zentario.gateway.system.DefaultNetworkService;

import org.springframework.stereotype.Service;

@Service
public class AppManagerNetworkService extends DefaultNetworkService {

	
}
