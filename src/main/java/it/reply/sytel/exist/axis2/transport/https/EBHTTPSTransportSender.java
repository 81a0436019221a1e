/*
 * Extends the Axis2 commons-httpclient transport sender so that, when the transport's 2WAY_AUTH
 * parameter is the string "true", outgoing HTTPS uses client-certificate (two-way) SSL. init first
 * runs the base initialization, then reads keystore and truststore locations and passwords from
 * the transport parameters, builds an AuthSSLProtocolSocketFactory from them and registers it as
 * the "https" protocol. Registration goes through the static Protocol registry of
 * commons-httpclient, so it applies process-wide to every connection that looks up "https", not
 * only those made by this sender.
 */
package it.reply.sytel.exist.axis2.transport.https;

import it.reply.sytel.exist.axis2.transport.ssl.AuthSSLProtocolSocketFactory;

import java.net.URL;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.transport.http.CommonsHTTPTransportSender;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Logger;

public class EBHTTPSTransportSender extends CommonsHTTPTransportSender {
    
    private static final Logger logger =
            Logger.getLogger(EBHTTPSTransportSender.class);
    
    /**
     * Names of the transport parameters read in init; each keystore parameter is optional and
     * falls back to a built-in default.
     */
    private static final String TWOWAY_AUTH = "2WAY_AUTH";
    private static final String KEYSTORE_URL = "KeystoreURL";
    private static final String KEYSTORE_PASSWORD = "KeystorePassword";
    private static final String KEY_PASSWORD = "KeyAliasPassword";
    private static final String TRUST_KEYSTORE_URL = "TrustKeystoreURL";
    private static final String TRUST_KEYSTORE_PASSWORD = "TrustKeystorePassword";

    public void init(ConfigurationContext cfgCtx,
            TransportOutDescription transportOut) throws AxisFault{
        // leggo i dettagli di protocollo della basetype
        logger.debug("Base configuration read...");
        // The parent's initialization runs whatever the 2WAY_AUTH setting is; only the socket
        // factory step below depends on it.
        super.init(cfgCtx, transportOut);
        logger.debug("Base configuration read...OK");
        
        // leggo la configurazione del protocollo custom
        Parameter twoway_auth = transportOut.getParameter(TWOWAY_AUTH);
        if (twoway_auth != null) {
            // The comparison is exact and case-sensitive against the parameter's value object, so
            // "TRUE" or a non-String value leaves two-way auth off, and in that case, unlike a
            // missing parameter, nothing is logged.
            if ("true".equals(twoway_auth.getValue())) {
                // imposto l'accesso al repository chiavi
                logger.info("Enabling 2-way ssl authentication");
                try {
                    // The defaults are relative file: URLs and passwords; each is replaced only
                    // when its matching parameter is present.
                    URL keystoreURL = new URL("file:client.jks");
                    String keystorePwd = "changeme";
                    String keyPwd = "changeme";
                    URL trustURL = new URL("file:clientTrust.jks");
                    String trustPwd = "changeme";
                    Parameter param = transportOut.getParameter(KEYSTORE_URL);
                    if (param != null) {
                        keystoreURL = new URL(param.getValue().toString());
                    }
                    param = transportOut.getParameter(KEYSTORE_PASSWORD);
                    if (param != null) {
                        keystorePwd = param.getValue().toString();
                    }
                    param = transportOut.getParameter(KEY_PASSWORD);
                    if (param != null) {
                        keyPwd = param.getValue().toString();
                    }
                    param = transportOut.getParameter(TRUST_KEYSTORE_URL);
                    if (param != null) {
                        trustURL = new URL(param.getValue().toString());
                    }
                    param = transportOut.getParameter(TRUST_KEYSTORE_PASSWORD);
                    if (param != null) {
                        trustPwd = param.getValue().toString();
                    }
                    ProtocolSocketFactory psf = new AuthSSLProtocolSocketFactory(
                            keystoreURL, keystorePwd, keyPwd, trustURL, trustPwd);
                    // 443 is the port used when a request URL gives none.
                    Protocol myhttps = new Protocol("https", psf, 443);
                    Protocol.registerProtocol("https", myhttps);
                } catch (Exception exc) {
                    logger.fatal("Cannot read 2-way ssl authentication parameters: ", exc);
                    // A malformed URL or a failure while building the socket factory aborts
                    // transport initialization instead of falling back to one-way SSL.
                    throw new AxisFault("Cannot read 2-way ssl authentication parameters.",
                            exc);
                }
            }
        } else {
            logger.info("Normal ssl authentication");
        }
    }
}
