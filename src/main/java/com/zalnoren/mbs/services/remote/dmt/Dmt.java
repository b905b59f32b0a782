package com.zalnoren.mbs.services.remote.dmt;

/**
 * This interface allows reading, creating and modifying of device management
 * tree, as well as execution of exec leaf nodes.
 */

public interface Dmt {
	
	/**
	 * Opens a new DMT session. The supplied DMT
	 * Principal will be the session's principal and the
	 * DMTAdmin permission check will be performed against it.
	 * The root_uri defines the root of the sub-tree to be
	 * managed during the session, <code>null</code> is equivalent
	 * to the root of DMT (<code>"./"</code>).
	 * 
	 * @param principal
	 *          a string containing the Principal of the user
	 * @param root_uri
	 *          the URI of the root of the sub-tree managed in this session
	 * @param type
	 *          the type of the lock: LOCK_TYPE_SHARED or LOCK_TYPE_EXCLUSIVE
	 */
	public int getSession(String principal, String root_uri, int type) throws DmtRemoteException;

	/**
	 * Commits the changes done in this session to the backend DMT.
	 */
	public void commit(int sessionId) throws DmtRemoteException;

	/**
	 * Rolls back the changes done in this session.
	 */
	public void rollback(int sessionId) throws DmtRemoteException;

	/**
	 * Ends the session: unlocks the nodes locked by this session. No further
	 * operations can be called on the session.
	 */
	public void close(int sessionId)throws DmtRemoteException;

	/**
	 * Executes an <code>EXEC</code> node.
	 */
	public void execute(int sessionId, String nodeUri, String correlator,
			String data) throws DmtRemoteException;

	/**
	 * Returns the ACL of the node. A certain standard type of ACL entry is
	 * represented by the first letter of the type of allowed access: 'A' for
	 * Add, 'D' for Delete, 'G' for Get, 'R' for Replace, 'X' for Exec. It has an
	 * additional representation for 'Replace Title', symbolized with 'T'.
	 */
	public String getNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns the effective ACL of the node. The two differences from
	 * getNodeAcl() are:
	 * 1.if the node doesn't have an ACL set for it, the effective (inherited) ACL is returned;
	 * 2.only the ACL principals for this session are included.
	 */
	public String getEffectiveNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Sets the ACL of the node. The node's previous ACL is overwritten by this
	 * new value.
	 */
	public void setNodeAcl(int sessionId, String nodeUri, String acl) throws DmtRemoteException;

	/**
	 * Copies a subtree or a leaf at the given URI to a different location.
	 * 
	 * @param nodeUri
	 * @param newNodeUri
	 * @param isRecursive
	 */
	public void copy(int sessionId, String nodeUri, String newNodeUri,
			boolean isRecursive) throws DmtRemoteException;

	/**
	 * Creates an interior node of the specified type. The intermediate
	 * nodes in the URI will also be created if necessary and their default type
	 * is <code>null</code>.
	 * 
	 * @param nodeUri
	 * @param type
	 */
	public void createInteriorNode(int sessionId, String nodeUri, String type)
			throws DmtRemoteException;

	/**
	 * Creates a leaf node with the given value and type. The intermediate
	 * nodes in the given URI will be created as interior nodes with a default
	 * type of <code>null</code>.
	 * 
	 * @param nodeUri
	 * @param value
	 * @param mime
	 */
	public void createLeafNode(int sessionId, String nodeUri, DmtData value,
			String mime) throws DmtRemoteException;

	/**
	 * Deletes the node with the given URI and all its descendants.
	 * 
	 * @param nodeUri
	 */
	public void deleteNode(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Renames a node.
	 * 
	 * @param nodeUri
	 * @param newName
	 */
	public void renameNode(int sessionId, String nodeUri, String newName)
			throws DmtRemoteException;

	/**
	 * Sets the value of a leaf node.
	 * 
	 * @param nodeUri
	 * @param value
	 */
	public void setNodeValue(int sessionId, String nodeUri, DmtData value)
			throws DmtRemoteException;

	/**
	 * Sets the title of the node.
	 * 
	 * @param nodeUri
	 * @param title
	 */
	public void setNodeTitle(int sessionId, String nodeUri, String title)
			throws DmtRemoteException;

	/**
	 * Sets the type of a leaf node.
	 * 
	 * @param nodeUri
	 * @param type
	 */
	public void setNodeType(int sessionId, String nodeUri, String type)
			throws DmtRemoteException;

	/**
	 * Returns the names of the direct child nodes of an interior node.
	 * 
	 * @param nodeUri
	 */
	public String[] getChildNodeNames(int sessionId, String nodeUri)
			throws DmtRemoteException;

	/**
	 * Returns the meta-information for a node.
	 * 
	 * @param nodeUri
	 */
	public MetaNode getMetaNode(int sessionId, String nodeUri)
			throws DmtRemoteException;

	/**
	 * Returns the title of a node.
	 * 
	 * @param nodeUri
	 */
	public String getNodeTitle(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns the type of a leaf node. If the type of the node is not possible
	 * to retrieve, returns <code>null</code>
	 * 
	 * @param nodeUri
	 */
	public String getNodeType(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns the value of a leaf node.
	 * 
	 * @param nodeUri
	 */
	public DmtData getNodeValue(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Checks if the node is a leaf node.
	 * 
	 * @param nodeUri
	 */
	public boolean isLeafNode(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns the size of the data belonging to the node.
	 * 
	 * @param nodeUri
	 */
	public int getNodeSize(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns the time stamp of node's last modification.
	 * 
	 * @param nodeUri
	 */
	public long getNodeTimestamp(int sessionId, String nodeUri)
			throws DmtRemoteException;

	/**
	 * Returns the version of node's last modification.
	 * 
	 * @param nodeUri
	 */
	public int getNodeVersion(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns ShortNodeInfo array that contains the information for the children of the node.
	 * 
	 * @param nodeUri  
	 */
	public ShortNodeInfo[] getChildShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns NodeInfo object that contains the properties, except the child nodes, of the node.
	 * 
	 * @param nodeUri  
	 */
	public NodeInfo getNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Returns ShortNodeInfo object that contains the properties of the node.
	 * 
	 * @param nodeUri  
	 */
	public ShortNodeInfo getShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

}
