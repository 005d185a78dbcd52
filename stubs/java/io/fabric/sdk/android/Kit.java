// Stand-in for Fabric's Kit: a kit Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
