package com.zalrafen.shared.data.userdata;

/**
 * The user's linked Facebook account as the profile carries it. No code reads its content, so it holds
 * no fields; a present object still tells that the account is linked.
 */
public class Facebook {
}
