/*
 * Keeps the last discovery result per origin so a selection can only pick a printer from that
 * list, within five minutes.
 */
package com.priteria.scanner

class PrinterDiscoveryCatalog {
    private val sessions=linkedMapOf<String,Pair<Long,List<DiscoveredPrinter>>>()

    fun remember(origin:String,printers:List<DiscoveredPrinter>,now:Long):List<DiscoveredPrinter>{
        // Keeps printers whose profile matches their name's BLE profile and whose address is an
        // uppercase colon-separated MAC, then dedupes and sorts by address.
        val valid=printers.filter{p->BlePrinterProfiles.candidate(p.name)?.id==p.profile&&Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matches(p.address)}.distinctBy{it.address}.sortedBy{it.address}
        sessions[origin]=now to valid
        return valid
    }

    fun select(origin:String,address:String,now:Long):DiscoveredPrinter{
        val session=sessions[origin]?:throw IllegalStateException("Find Printers before selecting one")
        // A now earlier than the stored time, or more than 300 000 ms later, counts as expired.
        check(now-session.first in 0..300_000){"Printer list expired. Find Printers again"}
        return session.second.singleOrNull{it.address==address}?:throw IllegalStateException("Select a discovered supported BLE printer")
    }
}
