/*
 * A node in a tree of contracts that links to one parent, its underlying, and to a set of derived
 * child contracts, with flags marking it virtual or without a price. Parent and child links are
 * set by separate calls, so callers must set both sides to keep the tree consistent.
 */
package sollerex;

import com.ib.jolt.ref.contract.ContractID;

import java.util.HashSet;

public class PortfolioHierarchyTreeNode {

  protected ContractID m_conid;
  private PortfolioHierarchyTreeNode m_underlying;
  /**
   * Children are kept in a hash set, and equals is not overridden here, so adding the same node
   * object twice has no effect.
   */
  private HashSet<PortfolioHierarchyTreeNode> m_derivedSet = new HashSet<PortfolioHierarchyTreeNode>();
  
  private boolean m_isVirtual = false; 
  private boolean m_isNoPrice = false;

  private String scenarioId_=null;

  public boolean isVirtual(){
    return m_isVirtual;
  }

  public boolean isNoPrice(){ return m_isNoPrice; }

  public void virtual(boolean v){
    m_isVirtual = v;
  }

  public void isNoPrice(boolean v){ m_isNoPrice=v; }

  public PortfolioHierarchyTreeNode(String scenarioId, ContractID conid) {
      m_conid = conid;
      scenarioId_ = scenarioId;
  }
    

  protected PortfolioHierarchyTreeNode() {
    m_conid = ContractID.INVALID_CONID;
  }

  public void addChild(PortfolioHierarchyTreeNode p) {
    m_derivedSet.add(p);
  }

  public void removeChild(PortfolioHierarchyTreeNode p) {
    m_derivedSet.remove(p);
  }

  public ContractID getConid() {
    return m_conid;
  }
  
  public PortfolioHierarchyTreeNode getParent() {
    return m_underlying;
  }

  /**
   * Returns the live set rather than a copy, so changes made through it alter the tree directly.
   */
  public HashSet<PortfolioHierarchyTreeNode> getChildren() {
    return m_derivedSet;
  }

  public void setParent(PortfolioHierarchyTreeNode p) {
    m_underlying = p;
  }

  public String getScenarioId(){
      return scenarioId_;
  }
  
  /**
   * Any node whose numeric id is zero or negative counts as a root.
   */
  public boolean isRoot() {
    return m_conid.getConid()<=0;
  }
}
