// Stand-ins for other Flutter plugins' types that ChannelDispatcher names (not served here).
package components

class CallContext
