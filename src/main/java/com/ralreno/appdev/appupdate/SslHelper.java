/*
 * Builds a TLS socket factory for OkHttp that hands certificate checks to the platform's default
 * X509 trust manager. UpdateImpl pairs createSslSocketFactory with a new DefaultTrustManager when
 * the URL is https, and reads the stored context for the package name.
 */
package com.ralreno.appdev.appupdate;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslHelper {
    Context context;

    public SslHelper(Context context) {
        this.context = context;
    }

    /**
     * 生成安全套接字工厂   解决okhttp访问https
     */
    final SSLSocketFactory createSslSocketFactory() {
        // If creating or initialising the TLS context throws, this stays null and the method
        // returns null.
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // With no key managers, no client certificate is offered; server certificates are
            // checked by DefaultTrustManager.
            sc.init(null, new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return ssfFactory;
    }

    /**
     * 按系统默认的信任证书校验（交给系统默认的TrustManager）
     */
    public final class DefaultTrustManager implements X509TrustManager {
        /**
         * Each instance fetches its own system trust manager when it is constructed. Because it is
         * an inner class, it must be created through an SslHelper, e.g. sslHelper.new
         * DefaultTrustManager().
         */
        private final X509TrustManager systemTrustManager = systemTrustManager();

        @Override
        public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public final X509Certificate[] getAcceptedIssuers() {
            return systemTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * 系统默认的TrustManager
     */
    private static X509TrustManager systemTrustManager() {
        try {
            // A null KeyStore makes the factory load the platform's default trust store; checked
            // security errors are rethrown unchecked so the field initializer above can call this.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
