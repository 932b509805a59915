/*
 * Turns a CDK molecule's property map into a JSON object for output, dropping the "cdk:Remark"
 * entry when there is no "cdk:Title" entry.
 */
package com.rennevik.modeling.app.output;

import org.json.simple.JSONObject;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.LoggerFactory;

public class MoleculeProperties {
	static {
		LoggerFactory.getLogger(MoleculeProperties.class);
	}
	
	public static JSONObject extractProperties(IAtomContainer mol){
		JSONObject moleculeProperties = new JSONObject(mol.getProperties());
		// Drop the remark when the molecule has no title
		if(moleculeProperties.get("cdk:Title")==null){
			// get returns null both for an absent title and for a title key mapped to null, so
			// either case removes the remark.
			moleculeProperties.remove("cdk:Remark");
		}
		
		if(moleculeProperties.get("cdk:Title")==null){
			moleculeProperties.remove("cdk:Remark");
		}
		
		return moleculeProperties;
	}
	
}
