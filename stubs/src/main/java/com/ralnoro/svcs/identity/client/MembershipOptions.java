/* Stand-in for the identity service's options of a group-members query; the stand-in has none to set. */
package com.ralnoro.svcs.identity.client;

public class MembershipOptions
{
}
