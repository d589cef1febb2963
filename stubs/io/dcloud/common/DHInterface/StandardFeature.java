// Stand-in for the 5+ runtime's StandardFeature, the base class of a plug-in's feature classes.
// Nothing of it is called by this plug-in.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
