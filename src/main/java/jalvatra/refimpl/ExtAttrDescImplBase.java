/*
 * Provides an abstract base for objects that carry extended attributes. Descriptor lookups by
 * index or name, the descriptor count and the support checks all delegate to the EADSeqSet given
 * at construction. getExtendedAttributeByName resolves a name to a descriptor through that set and
 * passes it to getExtendedAttribute, returning null for an unknown name.
 */
package jalvatra.refimpl;

import jalvatra.api.AttributeExtendableITF;
import jalvatra.api.EADSeqSet;
import jalvatra.api.ExtendedAttributeDescriptor;

/**
 * Manages the list of extended attribute descriptors. 
 */
public abstract class ExtAttrDescImplBase implements AttributeExtendableITF
{
   private EADSeqSet eads_;

   protected ExtAttrDescImplBase(EADSeqSet extAttrDescSet)
   {
      eads_ = extAttrDescSet;
   }

   @Override
   public ExtendedAttributeDescriptor<?> getEADByIndex(int index)
   {
      return eads_.getEADByIndex(index);
   }

   @Override
   public ExtendedAttributeDescriptor<?> getEADByName(String attributeName)
   {
      return eads_.getEADByName(attributeName);
   }

   @Override
   public int getNumEAD()
   {
      return eads_.getNumEAD();
   }

   @Override
   public boolean isExtendedAttributeSupported(ExtendedAttributeDescriptor<?> ead)
   {
      // Support is decided by name alone, so a different descriptor object with the same name as a
      // known one also counts as supported.
      return eads_.hasEADOfName(ead.getName());
   }

   @Override
   public boolean isExtendedAttributeSupported(String attributeName)
   {
      return eads_.hasEADOfName(attributeName);
   }

   /**
    * For sub-class use only.
    * 
    * @return eads_
    */
   protected EADSeqSet getEADSeqSet()
   {
      return eads_;
   }
   
   @Override
   public Object getExtendedAttributeByName(String attributeName)
   {
      ExtendedAttributeDescriptor<?> ead = getEADByName(attributeName);
      if (ead != null)
      {
         return getExtendedAttribute(ead);
      }
      // Not present
      return null;
   }
   
}
