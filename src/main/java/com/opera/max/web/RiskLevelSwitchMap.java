/*
 * Maps each RiskLevel ordinal to a fixed case number from 1 to 10, for switch statements over
 * ProtectionStats.Counter.RiskLevel.
 */
package com.opera.max.web;

// Ordinal lookup table for switches over RiskLevel.
abstract class RiskLevelSwitchMap {
	/**
	 * Sized to the enum's constant count when the class loads; an ordinal that gets no entry below
	 * keeps the default 0, which matches no case.
	 */
	static final int[] $SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel = new int[ProtectionStats.Counter.RiskLevel.values().length];
	static {
		// Each assignment has its own NoSuchFieldError guard, so a constant missing at runtime
		// leaves only its own slot at 0 while the other slots are still filled.
		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.PROTECTED_REQUESTS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.NORMAL_REQUESTS.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.NORMAL_REQUESTS_PROTECTED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.MEDIUM_RISK_REQUESTS.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.MEDIUM_RISK_PROTECTED_REQUESTS.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.HIGH_RISK_PROTECTED_REQUESTS.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.DOMAIN_PROTECTED_REQUESTS.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.DOMAIN_UNPROTECTED_REQUESTS.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.EXPOSED_REQUESTS.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}

		try {
			$SwitchMap$com$opera$max$web$ProtectionStats$Counter$RiskLevel[ProtectionStats.Counter.RiskLevel.HIGH_RISK_REQUESTS.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}

	}
}
