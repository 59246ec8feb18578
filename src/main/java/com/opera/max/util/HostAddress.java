package com.opera.max.util;

import android.util.Patterns;

import app.ui.StringUtils;

import rules.RulesManager;

/**
 * Holds an immutable hostname and port number.
 * A non-strictly created address with an empty host has port -1.
 */
public class HostAddress {
	/**
	 * Kept so that withSuffix always starts from the unsuffixed name and suffixes never stack.
	 */
	private final String original;
	private final String host;
	private final int port;
	private final boolean isIpAddress;

	private HostAddress(String original, String host, int port) {
		// IP detection is done once here. IP hosts ignore any suffix.
		this(original, host, port, Patterns.IP_ADDRESS.matcher(host).matches());
	}

	private HostAddress(String original, String host, int port, boolean isIpAddress) {
		this.original = original;
		this.host = host;
		this.port = port;
		this.isIpAddress = isIpAddress;
	}

	/**
	 * Strict mode throws for a null or empty host, or a port outside 1..65535. Non-strict mode
	 * only maps an empty host to "" with port -1. A non-empty host keeps whatever port it was
	 * given.
	 */
	public static HostAddress create(String host, int port, boolean strict) {
		if (strict) {
			if (host == null || host.isEmpty() || !isValidPort(port))
				throw new IllegalArgumentException();
		} else {
			if (StringUtils.isEmpty(host)) {
				host = "";
				port = -1;
			}
		}

		return new HostAddress(host, host, port);
	}

	/**
	 * "api.example.com:443" gives 3, "host:80" gives 4 and "host" gives 4. A dot wins over a
	 * colon.
	 */
	public static int findHostEnd(String locator) {
		int hostEnd = locator.indexOf('.');
		if (hostEnd < 0)
			hostEnd = locator.indexOf(':');
		if (hostEnd < 0)
			hostEnd = locator.length();
		return hostEnd;
	}

	public static HostAddress parse(String address, int defaultPort, boolean strict) {
		// The split is at the first colon. If the port text is not numeric, defaultPort is used,
		// or the exception is rethrown when strict.
		int colon = address.indexOf(":");
		if (colon >= 0) {
			int port = defaultPort;
			try {
				port = Integer.parseInt(address.substring(colon + 1));
			} catch (NumberFormatException e) {
				if (strict)
					throw e;
			}

			return HostAddress.create(address.substring(0, colon), port, strict);
		} else {
			return HostAddress.create(address, defaultPort, strict);
		}
	}

	public static HostAddress parseDefaultPort(String host, boolean strict) {
		return parse(host, 443, strict);
	}

	public static boolean isValidPort(int port) {
		return port > 0 && port < 65536;
	}

	/**
	 * Returns this address without a host suffix.
	 *
	 * @return a HostAddress built from the original host name.
	 */
	HostAddress copy() {
		// withSuffix treats "0" the same as null and returns the original host.
		return withSuffix("0");
	}

	/**
	 * Gets the port number
	 *
	 * @return the port number portion of this HostAddress, or -1 if it was
	 * created non-strictly with an empty host
	 */
	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Gets the host and port as a single string
	 *
	 * @return the host and port, with a colon between them
	 */
	public String getHostAndPort() {
		return host + ":" + port;
	}

	public boolean isSameEndpoint(HostAddress addr) {
		return (addr != null && StringUtils.equals(host, addr.host) && port == addr.port);
	}

	public HostAddress withSuffix(String suffix) {
		if (isIpAddress) {
			return new HostAddress(original, host, port, true);
		} else {
			if (suffix == null || suffix.equals("0")) {
				return new HostAddress(original, original, port, false);
			} else {
				int hostEnd = findHostEnd(original);
				// For example, original "api.example.com" with suffix "2" becomes
				// "api-2.example.com", and the port is unchanged.
				return new HostAddress(original, original.substring(0, hostEnd) + "-" + suffix + original.substring(hostEnd), port, false);
			}
		}
	}

	/**
	 * Resolves a HostAddress for the given target from the current rule configuration.
	 *
	 * @param target  the ConnectionTarget whose host is looked up
	 * @return the resolved HostAddress, or {@link #copy()} if none is found
	 */
	HostAddress resolve(ServerConnection.ConnectionTarget target) {
		RulesManager configuration = RulesManager.peekInstance();
		HostAddress result = null;

		if (configuration != null) {
			// Host rules take precedence. Without a config or a match, the unsuffixed copy is
			// used.
			result = configuration.getConfigLoader().getHostRoute(target.address.getHost());
		}

		if (result == null)
			result = copy();

		return result;
	}
}
