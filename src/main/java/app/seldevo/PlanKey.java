/*
 * Identifies a plan by VPN type and plan id, compared on both, with a round trip through a
 * versioned string. serialize writes version 1, the type name and the id; parse expects exactly
 * three fields and reads type and id from the second and third.
 */
package app.seldevo;

import app.ui.StringUtils;

import com.opera.max.vpn.VpnType;

import java.util.List;

public class PlanKey implements StringUtils.Encodable {
    public final VpnType type;
    public final String planId;

    public PlanKey(VpnType type, String planId) {
        this.type = type;
        this.planId = planId;
    }

    public static boolean isSameKey(PlanKey first, PlanKey second) {
        if (first == second)
            return true;
        if (first == null || second == null || first.type != second.type)
            return false;
        return StringUtils.equals(first.planId, second.planId);
    }

    public static PlanKey parse(String input) {
        List parts = StringUtils.split(input);
        // Any field count other than three, an unknown type name or an undecodable id gives null
        // instead of a partial key.
        if (!StringUtils.isValidList(parts) || parts.size() != 3)
            return null;
        VpnType type = (VpnType) StringUtils.parseEnum((String) parts.get(1), VpnType.class);
        String planId = StringUtils.decode((String) parts.get(2));
        return (type != null && planId != null) ? new PlanKey(type, planId) : null;
    }

    @Override
    public String serialize() {
        return StringUtils.joinVersioned(1,
                StringUtils.nameOf(this.type),
                this.planId);
    }
}
