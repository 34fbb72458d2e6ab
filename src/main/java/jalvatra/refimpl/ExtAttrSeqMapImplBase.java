package jalvatra.refimpl;

import java.util.HashMap;
import java.util.Map;

import jalvatra.api.EADSeqSet;
import jalvatra.api.ExtendedAttributeDescriptor;

/**
 * Implementation class for extended attributes, with an
 * internal Object array for fast index-based access.
 */
public class ExtAttrSeqMapImplBase extends ExtAttrDescImplBase
{
   private Object[] extAttrs_;
   private HashMap<ExtendedAttributeDescriptor<?>, Object> eadToExtAttr_;
   
   public ExtAttrSeqMapImplBase(EADSeqSet eadSet)
   {
      super(eadSet);
      // Both stores are sized and seeded from the set once; descriptors added to the set later
      // have no slot here.
      int N = eadSet.getNumEAD();
      extAttrs_ =new Object[N];
      eadToExtAttr_ = new HashMap<ExtendedAttributeDescriptor<?>,Object>();
      for (int i = 0; i < N; i++)
      {
         extAttrs_[i] = null; 
         // Seeding every descriptor with null keeps the map's key set equal to the set, so
         // getExtendedAttributes lists unset attributes too.
         eadToExtAttr_.put(eadSet.getEADByIndex(i), null); 
      }
   }

   @SuppressWarnings("unchecked")
   public <T> void setExtAttrByIndex(int idx, T newEA)
   {
      // An index outside the set fails here or on the array write, before the map is touched.
      ExtendedAttributeDescriptor<T> ead = (ExtendedAttributeDescriptor<T>)getEADByIndex(idx);
      extAttrs_[idx] = newEA;
      eadToExtAttr_.put(ead, newEA);
   }

   @SuppressWarnings("unchecked")
   public <T> void setExtAttrByName(String extAttrName, T newEA)
   {
      ExtendedAttributeDescriptor<T> ead = (ExtendedAttributeDescriptor<T>)getEADByName(extAttrName);
      // An unknown name is silently ignored rather than rejected.
      if (ead != null)
      {
         setExtAttrByEAD(ead, newEA);
      }
   }

   public <T> void setExtAttrByEAD(ExtendedAttributeDescriptor<T> ead, T newEA)
   {
      if (ead == null) throw new IllegalArgumentException("ead is null");
      
      // validate
      EADSeqSet eadSet = getEADSeqSet();
      boolean isEadValid = false;
      // Linear scan by equals to find the slot; setting by descriptor costs O(N).
      for(int i = 0; i < extAttrs_.length; i++)
      {
         if(eadSet.getEADByIndex(i).equals(ead))
         {
            extAttrs_[i] = newEA;
            isEadValid = true;
            break;
         }
      }
      if (isEadValid)
      {
         eadToExtAttr_.put(ead, newEA);
      }
      else
      {
         // A descriptor not in the set is rejected, so the map never gains keys beyond the seeded
         // ones.
         throw new IllegalArgumentException(ead.getName() + " is not supported to set value");
      }
   }

   /**
    * Gets the value of an extended attribute.
    * @param ead descriptor instance
    * @param <T> value type parameterizing the ead
    * @return retrieved value or null if ead not supported
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T> T getExtendedAttribute(ExtendedAttributeDescriptor<T> ead)
   {
      // A descriptor not in the set also returns null, indistinguishable from an unset value.
      return (T)eadToExtAttr_.get(ead);
   }
   
   /**
    * Gets the value of an extended attribute by index.
    * @param index
    * @return the available value for an extended attribute
    */
   @Override
   public Object getExtendedAttributeByIndex(int index)
   {
      return extAttrs_[index];
   }
   
   /**
    * Gets a map of extended attributes by ExtendedAttributeDescriptor.
    */
   public Map<ExtendedAttributeDescriptor<?>, Object> getExtendedAttributes()
   {
      // Returns the live internal map; writes through it bypass the index array and the two stores
      // drift apart.
      return eadToExtAttr_;
   }
}
