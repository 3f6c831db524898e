package com.zentario.stunnel.client;

import com.zentario.stunnel.BackupAddress;

public interface RepoChangedListener {
	void repoChanged(BackupAddress prev, BackupAddress current);
}
