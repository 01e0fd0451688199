/* Stand-in for the regulatory report library's hierarchy generator. Package creation builds the
   taxonomy hierarchies itself and only keeps this class as its replaceable generator type, so it
   carries no members. */
package com.ralnoro.risk.common.regrpt.rptrend;

public class HierGenerator
{
}
