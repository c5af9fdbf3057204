package com.ads.mm.etl.xml.mapping;

import java.util.ArrayList;

/**
 * The ordered transformations of one mapping.
 */
public class MMMappingTransformationMap extends ArrayList<MMMappingTransformation> {

	private static final long serialVersionUID = 1L;
}
