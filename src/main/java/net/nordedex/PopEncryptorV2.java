/*
 * Singleton bean that keeps the two derived keys in memory between init and setInit(false). Every
 * accessor is synchronized on the instance, so no reader sees a half-finished init. Call init with
 * the PIN before either key getter, because both return null until then and again after a reset.
 */
package net.nordedex;

import android.util.Base64;

import com.quatalor.core.ErrorReportHandler;

import javax.crypto.SecretKey;

import net.nordedex.preferences.AuthenticationStore;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 * Holds the AES and HMAC keys of the profile, derived from the profile PIN with the
 * per-installation salts of the AuthenticationStore.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PopEncryptorV2 {

    @Bean
    AuthenticationStore authStore;

    private boolean init = false;
    private SecretKey encryptionKey;
    private SecretKey hmacKey;

    public synchronized boolean isInit() {
        return init;
    }

    /**
     * Passing false also drops both keys, so a reset leaves no key in memory. Passing true only
     * sets the flag and derives nothing.
     */
    public synchronized void setInit(boolean init) {
        this.init = init;
        if (!init) {
            encryptionKey = null;
            hmacKey = null;
        }
    }

    /**
     * Both salts are read as Base64 without line wraps, and the flag turns true only after both
     * keys exist. On CryptorException the error is reported and setInit(false) clears any key the
     * first derivation made.
     */
    public synchronized void init(char[] password) {
        try {
            AES256JNCryptor cryptor = new AES256JNCryptor();
            encryptionKey = cryptor.keyForPassword(password, Base64.decode(authStore.getEncryptionSalt(), Base64.NO_WRAP));
            hmacKey = cryptor.keyForPassword(password, Base64.decode(authStore.getEncryptionhmac(), Base64.NO_WRAP));
            init = true;
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
            setInit(false);
        }
    }

    public synchronized SecretKey getEncryptionKey() {
        return encryptionKey;
    }

    public synchronized SecretKey getHmacKey() {
        return hmacKey;
    }
}
