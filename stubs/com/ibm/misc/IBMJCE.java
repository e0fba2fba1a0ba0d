// Stand-in for the "IBMJCE" security provider of IBM's JDK, which OpenJDK lacks.
// It serves the three services the library asks of it, each handed on to the
// implementation that the JDK's installed providers give for the same name.
package com.ibm.misc;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class IBMJCE extends Provider {

    public IBMJCE() {
        super("IBMJCE", 1.0, "Stand-in for IBM's IBMJCE provider");
        putService(new HandedOn(this, "MessageDigest", "SHA1"));
        putService(new HandedOn(this, "Cipher", "DESede"));
        putService(new HandedOn(this, "Cipher", "RSA"));
    }

    private static final class HandedOn extends Provider.Service {

        HandedOn(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, HandedOn.class.getName(), null, null);
        }

        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                Provider.Service service = providers[i].getService(getType(), getAlgorithm());
                if (service != null && providers[i] != getProvider()) {
                    return service.newInstance(constructorParameter);
                }
            }
            throw new NoSuchAlgorithmException(getType() + " " + getAlgorithm() + " not available");
        }
    }
}
