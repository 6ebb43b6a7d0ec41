/*
 * Builds a door's name, MSN, id and camera list from one DoorSettings JSON entry. DoorCameras
 * entries are resolved against the cameras defined in IDorDataHelper, a string matching camName
 * and an integer matching camId, so that helper's context must be set first. The getters expose
 * these fields and two views of the camera names.
 */
package com.elviTia.elviTia.settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDorDoorDetails {
	private String name;
	private String msn;
	private Integer id;
	private List<IDorCamDetails> cams;
		
	public IDorDoorDetails(JSONObject jdd) {
		try {
			// A missing name or MSN becomes "", and a missing id becomes 0.
			this.name = jdd.isNull("DoorName") ? "": jdd.getString("DoorName");
			this.msn = jdd.isNull("DoorMSN") ? "" : jdd.getString("DoorMSN");
			this.id = jdd.isNull("DoorId") ? 0 : jdd.getInt("DoorId");
			
			cams = new ArrayList<IDorCamDetails>();
			List<IDorCamDetails> definedCams = IDorDataHelper.getInstance().getDefinedCams();
			// With no DoorCameras or no defined cameras, cams stays an empty list.
			if (!jdd.isNull("DoorCameras") && definedCams != null && !definedCams.isEmpty() ) {				
				JSONArray jCams = jdd.getJSONArray("DoorCameras");
				String camStr; Integer camInt;
				for(int i=0; i<jCams.length(); i++){
					try{
						if(jCams.get(i) instanceof String){
							camStr = jCams.getString(i);
							// Every camera with that name is added, so duplicate names add more
							// than one camera.
							for(IDorCamDetails cd : definedCams){
								if(camStr.equals(cd.camName)){
									cams.add(cd);
								}
							}
						}else if(jCams.get(i) instanceof Integer){
							camInt = jCams.getInt(i);
							for(IDorCamDetails cd : definedCams){
								if(camInt.equals(cd.camId)){
									cams.add(cd);
								}
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
						// After a failed entry cams is null, so getCams can return null.
						cams = null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getMsn() {
		return msn;
	}

	public Integer getId() {
		return id;
	}

	public List<IDorCamDetails> getCams() {
		return cams;
	}
	
	public Set<String> getCamsSet() {
		Set<String> camsListNames = new HashSet<String>();
		for(IDorCamDetails cd : cams){
			camsListNames.add(cd.camName);
		}
		return camsListNames;
	}
	
	public String getCamsSummary() {
		// Example: cameras A and B give "[A; B]"; no cameras give "[]".
		String camsListed = "[";
		for(IDorCamDetails cd : cams){
			if(camsListed.length() == 1){
				camsListed += cd.camName;
			}else{
				camsListed += "; " + cd.camName;
			}
		}
		camsListed += "]";
		return camsListed;
	}
}
