// Stand-in for Fabric's Kit (io.fabric.sdk.android, shrunk to package d.a.a.a): a kit Fabric starts.
package d.a.a.a;

public abstract class Kit {
}
