package com.zentario.desktop.twofactor.callback;

/**
 * Receives the key file only after its check has passed.
 */
public interface KeyFileListener {
    /**
     * 私钥文件校验通过后的回调
     *
     * @param keyFile    私钥文件
     */
    void onKeyFilePass(String keyFile);
}
