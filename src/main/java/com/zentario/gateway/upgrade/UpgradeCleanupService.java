/*
 * When started, submits a job named "UpgradeCleanup" to the shared time scheduler. The job deletes
 * each listed path under the Env directory if it exists; only "jre.bak" is listed. Its start order
 * is set by PHASE_UPGRADE_CLEANUP.
 */
package com.zentario.gateway.upgrade;

import com.zentario.common.util.FileUtil;
import com.zentario.gateway.AbstractGatewayPhrased;
import com.zentario.gateway.Env;
import com.zentario.job.DefaultJobService;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class UpgradeCleanupService extends AbstractGatewayPhrased {
	private static Set<String> cleanupPaths = new HashSet<String>();
	static {
		cleanupPaths.add("jre.bak");
	}

	@Override
	protected void doStart() throws Exception {

		DefaultJobService.getInstance().getTimeScheduler().execute("UpgradeCleanup", new Runnable() {

			@Override
			public void run() {
				for (String path : cleanupPaths) {
					File file = Env.getRelative(path);
					if (file.exists()) {
						log.info("cleanup path {}", file);
						// Each path is handled separately, so a failure is logged and the other
						// paths are still processed.
						try {
							boolean ok = FileUtil.deleteQuietly(file);
							log.info("cleanup path {} result {}", file, ok);
						} catch (Exception e) {
							log.error("error cleanup path {}", file, e);
						}
					}
				}
			}
		});
	}

	@Override
	public int getPhase() {
		return CommonPhrases.PHASE_UPGRADE_CLEANUP;
	}

}
