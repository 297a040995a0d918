/*
 * One routing entry that TiRouter decodes from a header value: service name, route type code, slot
 * id and the address passed to socket.connect.
 */
package com.brilerix.ticommon.tirouter;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiRouterInfo
{
	@TiFieldAnnotation(id = 1)
	public String ServiceName;
	@TiFieldAnnotation(id = 2)
	public int    RouteType;
	@TiFieldAnnotation(id = 3)
	public int Id;
	@TiFieldAnnotation(id = 4)
	public String IpAddress;
	
	public TiRouterInfo() {}
	
	public TiRouterInfo(String serviceName, int routetype, int id, String ipAddress) {
		this.ServiceName = serviceName;
		this.RouteType   = routetype;
		this.Id          = id;
		this.IpAddress   = ipAddress;
	}
}
