/*
 * Registers a security provider whose TrustManagerFactory, named OperaMax, returns the trust
 * managers of a single factory built by TrustManagers, and makes OperaMax the default trust
 * manager algorithm. install() must run before code asks for the default factory. If building the
 * factory throws, nothing is registered and a later install() tries again.
 */
package com.opera.max.webview;

import androidx.annotation.Keep;

import com.opera.max.shared.utils.TrustManagers;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

class OperaSecurityProvider extends Provider {
	private static OperaSecurityProvider instance = null;
	private static TrustManagerFactory trustManagerFactory = null;

	private OperaSecurityProvider() {
		super("OperaSecurityProvider", 1.0, "");
		// The framework creates the SPI class by reflection from this name, which is why its
		// constructor carries @Keep.
		put("TrustManagerFactory.OperaMax", OperaTrustManagerFactorySpi.class.getName());
	}

	public static void install() {
		if (instance == null) {
			try {
				trustManagerFactory = TrustManagers.createTrustManagerFactory(true);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return;
			}

			instance = new OperaSecurityProvider();
			Security.addProvider(instance);
			Security.setProperty("ssl.TrustManagerFactory.algorithm", "OperaMax");
		}
	}

	public static class OperaTrustManagerFactorySpi extends TrustManagerFactorySpi {

		@Keep
		public OperaTrustManagerFactorySpi() { }

		@Override
		protected TrustManager[] engineGetTrustManagers() {
			return trustManagerFactory.getTrustManagers();
		}

		@Override
		protected void engineInit(KeyStore keyStore) { }

		@Override
		protected void engineInit(ManagerFactoryParameters parameters) { }

	}

}
