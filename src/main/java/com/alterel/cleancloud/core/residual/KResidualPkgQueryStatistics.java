/*
 * Query-status statistics for residual cleaning whose type is remapped when the glue selects the
 * abroad server. Reporting needs a glue.
 */
package com.alterel.cleancloud.core.residual;

import com.alterel.cleancloud.KCleanCloudGlue;
import com.alterel.cleancloud.core.commondata.KQueryStatusStatistics;

public class KResidualPkgQueryStatistics extends KQueryStatusStatistics {
	
	private KCleanCloudGlue mCleanCloudGlue = null;
	
	/**
	 * Example with the abroad server in use: type 3 becomes 4 and type 1 becomes 2. Any other type
	 * leaves m_mytype at whatever the superclass set. Without the abroad server, or with null
	 * glue, type is stored unchanged.
	 */
	public KResidualPkgQueryStatistics(KCleanCloudGlue cleanCloudGlue, int type){
		mCleanCloudGlue = cleanCloudGlue;
		// map normal server categories to their abroad counterparts
		if(mCleanCloudGlue != null && mCleanCloudGlue.isUseAbroadServer()){
			if(type == 3){
				m_mytype = 4;
			}
			else if(type == 1){
				m_mytype = 2;
			}
		}
		else{
			m_mytype = type;
		}
	}
	
	public void reportStatisticsToServer(){
		// Without a glue there is no way to report, so the call does nothing.
		if(null == mCleanCloudGlue){
			return;
		}
		super.reportStatisticsToServer( mCleanCloudGlue );
	}

}
