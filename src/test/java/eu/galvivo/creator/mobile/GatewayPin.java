package eu.galvivo.creator.mobile;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tests begin behind the gateway's CA pin: HiveHttp's constructor, trusting the gateway stand-in's
 * certificate in place of the pinned asset, with the real endpoint check. request() runs as written.
 * Named only in @Config(shadows = ...) of the tests that reach the gateway.
 */
@Implements(value = HiveHttp.class, isInAndroidSdk = false)
public class GatewayPin {
    @RealObject private HiveHttp real;

    @Implementation
    protected void __constructor__(Context context, String endpoint, String token, HiveHttp.Observer observer) throws Exception {
        ReflectionHelpers.setField(real, "observer", observer);
        ReflectionHelpers.setField(real, "endpoint", ClientPolicy.endpoint(endpoint));
        ReflectionHelpers.setField(real, "token", token);
        X509Certificate certificate;
        try (InputStream input = new FileInputStream("target/stubs/stubs.crt")) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        store.setCertificateEntry("hive-gateway", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, factory.getTrustManagers(), null);
        ReflectionHelpers.setField(real, "socketFactory", tls.getSocketFactory());
    }
}
