/*
 * Keeps a flag and a set of strings, exposed through InterfacesPolicy as the transient flag and
 * the interface names. Every setter returns a new policy made by the private copy constructor,
 * while read fills the receiving instance in place. On the wire the flag is followed by three zero
 * bytes, an int count and then the strings.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.quavivex.cafe.ddsi.core.policy.InterfacesPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

public class KeyListPolicy extends BaseQosPolicy implements InterfacesPolicy
{

	private static final long	serialVersionUID	= -4761250463128673968L;
	
	private boolean useKeyList;
	private Set<String> keyList;
	
	public KeyListPolicy() {
		super();
		useKeyList = false;
		keyList = new HashSet<String>();
	}
	
	/** copies the given policy's settings into a new key set
	*
	*/
	private KeyListPolicy(InterfacesPolicy toCopy)
	{
		this.useKeyList = toCopy.isTransient();
		// A new HashSet, so adding to or clearing the copy's set leaves the source's set
		// untouched.
		this.keyList = new HashSet<String>(toCopy.getInterfaces());
	}

	@Override
	public final boolean isTransient() {
		return this.useKeyList;
	}

	@Override
	public final Set<String> getInterfaces() {
		// Returns the live set, so changes made through it alter this policy directly.
		return this.keyList;
	}

	@Override
	public final InterfacesPolicy setTransient(boolean isTransient) {
		KeyListPolicy p = new KeyListPolicy(this);
		p.useKeyList = isTransient;
		return p;
	}
	
	@Override
	public final InterfacesPolicy setInterfaces(Collection<String> interfaces) {
		KeyListPolicy p = new KeyListPolicy(this);
		p.keyList.clear();
		p.keyList.addAll(interfaces);
		return p;
	}
	

	@Override
	public final InterfacesPolicy addInterfaces(String... interfaces) {
		KeyListPolicy p = new KeyListPolicy(this);
		
		for(String s : interfaces)
		{
			p.keyList.add(s);
		}
		return p;
	}
	
	@Override
	public void read(ChannelBuffer t_buf) {
		BooleanCodec.getInstance();
		this.useKeyList = BooleanCodec.readBoolean(t_buf);
		t_buf.skipBytes(3);
		
		int length = t_buf.readInt();
		
		// Entries are added to whatever the set already holds; a count of 0 or less reads no
		// strings.
		for(int i = 0; i< length; i++)
		{
			String key = StringCodec.getInstance().readString(t_buf);
			this.keyList.add(key);
			
			// align to 4 bytes between entries
			if(i != length -1)
			{
				// Padding is measured from the buffer's absolute reader index, so an index of 13
				// skips 3 bytes to reach 16.
				t_buf.skipBytes(((t_buf.readerIndex()%4)==0) ? 0 : (4-(t_buf.readerIndex()%4)));
			}
		}
	}

	@Override
	public void write(ChannelBuffer t_buf) {
		BooleanCodec.getInstance();
		BooleanCodec.writeBoolean(t_buf, this.useKeyList);

		t_buf.writeZero(3);
		
		t_buf.writeInt(this.keyList.size());
		
		// HashSet iteration order is unspecified, so the order of entries on the wire is not
		// fixed.
		Iterator<String> i = this.keyList.iterator();
		while(i.hasNext())
		{
			String key = i.next();
			StringCodec.getInstance().writeString(t_buf, key);
			
			// align to 4 bytes between entries
			if(i.hasNext())
			{
				t_buf.writeZero(((t_buf.writerIndex()%4)==0) ? 0 : (4-(t_buf.writerIndex()%4)));
			}
		}
	}
	
    @Override
	public final int getParameterId() 
	{
		return 32783;
	}
    
    @Override
	public final Class<? extends QosPolicy> getPolicyClass()
	{
		return InterfacesPolicy.class;
	}
}
