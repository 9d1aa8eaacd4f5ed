// Stand-in for Firebase's data-collection change event payload (not served here).
package eventdata

class DataCollectionChange(val value: Int)
