/*
 * Specializes the workspace so that its object repository holds BxDescriptor entries and its users
 * are video users. The constructor starts with empty user and descriptor repositories. The getters
 * and addObject narrow types by casting.
 */
package org.renraren.server.webapp.video;

import org.renraren.custom.workspace.BxUserRepository;
import org.renraren.custom.workspace.BxWorkspace;

public class BxVideoManager extends BxWorkspace {
	
public BxVideoManager() {
	this.bxUserRepository	= new BxUserRepository();
	this.bxObjectRepository	= new BxDescriptorRepository();
	}

public void setObjectRepository(BxDescriptorRepository bxDescriptorRepository) {
	this.bxObjectRepository = bxDescriptorRepository;
}

@Override
public BxVideoUser getUser(String sUserId) {
	// Throws ClassCastException if the stored user is not a BxVideoUser.
	return (BxVideoUser) super.getUser(sUserId);
	}
		
@Override
public BxDescriptorRepository getObjectRepository() {
	return (BxDescriptorRepository) this.bxObjectRepository;
	}

public void addObject(Object oObject) {
	// Any object that is not a BxDescriptor throws ClassCastException. Descriptors are keyed by
	// their own id.
	BxDescriptor bxDescriptor = (BxDescriptor) oObject;
	this.bxObjectRepository.put(bxDescriptor.getId(), bxDescriptor);
	}
	
public void removeObject(String sObjectId) {
	this.bxObjectRepository.remove(sObjectId);
	}

@Override
public BxDescriptor  getObject(String sObjectId) {
	return (BxDescriptor) this.bxObjectRepository.get(sObjectId);
	}

}
