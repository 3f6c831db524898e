/*
 * Decides whether an IPv4 address matches one list entry, either by a literal comparison or by a
 * CIDR network prefix comparison.
 */
package com.zentario.desktop.ipfilter;

import com.zentario.desktop.util.StringUtils2;

public class IpMatcher
{

    public static boolean matches(String ip, String target)
    {

        if (target.indexOf('/') == -1)
        {
            return StringUtils2.matchesLiteral(ip, target);
        }
        else
        {
            // CIDR entry: compare the network prefixes under the subnet mask
            String[] allowSegments = ip.split("\\.");
            int allowAddress = Integer.parseInt(allowSegments[0]) << 24 | Integer.parseInt(allowSegments[1]) << 16 | Integer.parseInt(allowSegments[2]) << 8
                    | Integer.parseInt(allowSegments[3]);
            int subnetLength = Integer.parseInt(target.replaceAll(".*/", ""));
            int mask = -1 << 32 - subnetLength;
            // Java uses only the low five bits of an int shift count, so /0 would shift by 0 and
            // keep every bit; a zero mask makes /0 match every address.
            if (subnetLength == 0)
            {
                mask = 0;
            }

            String[] deniedSegments = target.replaceAll("/.*", "").split("\\.");

            int deniedAddress = Integer.parseInt(deniedSegments[0]) << 24 | Integer.parseInt(deniedSegments[1]) << 16 | Integer.parseInt(deniedSegments[2]) << 8
                    | Integer.parseInt(deniedSegments[3]);

            return (allowAddress & mask) == (deniedAddress & mask);
        }
    }

}
