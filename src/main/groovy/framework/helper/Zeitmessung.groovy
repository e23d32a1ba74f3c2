package framework.helper

class Zeitmessung {
    long starttime
    long endtime

    def start = {
        starttime = new Date().getTime()
    }

    /**
     * Only stores the current epoch milliseconds in endtime.
     */
    def getTime = {
        endtime = new Date().getTime()
    }

    /**
     * Prints and returns "message: N ms", with N the milliseconds since start last ran; never
     * touches endtime.
     */
    String timestamp(def message) {
        Long runningTime = new Date().getTime() - starttime
        println(sprintf('%s: %d ms', message, runningTime))
        return sprintf('%s: %d ms', message, runningTime)
    }

}
