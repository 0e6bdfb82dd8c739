/*
 * Estimates the bottom depth and weed height from individual sonar pings, carrying tracking state
 * across calls. runDepthFinder reads the range byte and 1000 samples from each buffer and rejects
 * pings whose start is strong and flat. Otherwise it runs filterThePing, derivafy, processDeriv,
 * windowfy, getBottoms and calcBottom to pick a bottom candidate in sample units. The candidate is
 * smoothed into prevBottom by counters that confirm, move or drop the estimate, and a weed pass
 * over the samples above the bottom updates weedHeight. The helpers pass lengths through fields
 * set by the step before them, so their call order matters; results are read afterwards through
 * the getters.
 */
package com.velnevel.fishhunter.core.sonar

import com.velnevel.fishhunter.core.utils.toPositiveInt
import timber.log.Timber
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.math.sqrt

class SonarDepthFinder {
    // 定数
    companion object {
        /**
         * More than this many consecutive large jumps make the buffered new depth replace
         * prevBottom.
         */
        private const val DEPTH_CHANGE_THRESHOLD = 10
        /**
         * More than this many consecutive pings without a candidate drop the tracked bottom.
         */
        private const val NO_BOTTOM_THRESHOLD = 10
        /**
         * Reaching this many consecutive reverb pings clears tracking.
         */
        private const val INVALID_DATA_THRESHOLD = 10
        /**
         * Read only by evalCertainty, as the minimum confidence score.
         */
        private const val CERTAINTY_THRESHOLD = 10
        /**
         * Weed hysteresis: a counter must exceed this before the published weed height changes.
         */
        private const val WEED_THRESHOLD = 5
        /**
         * A depth difference in samples at or above this counts as a jump rather than a
         * refinement.
         */
        private const val LARGE_CHANGE_THRESHOLD = 100
        /**
         * filterThePing zeroes averages at or below this, and a weed bin under it ends the weed
         * scan.
         */
        private const val FILTER_THRESHOLD = 30
        /**
         * The mean of the first REVERB_LIMIT samples must exceed this for a ping to count as
         * reverb.
         */
        private const val REVERB_SIGNAL_LIMIT = 250
        private const val REVERB_LIMIT = 200
        /**
         * Bin width for ranges above 10; smaller ranges divide it by range+1.
         */
        private const val BASE_REDUCTION = 40.0
        private const val BOTTOM_WEIGHTING = 0.25f
        /**
         * Each uncertain ping removes 2% of consSimDepth, and at least 1.
         */
        private const val CONFIDENCE_LOSS = 0.98f
    }

    // メンバ変数
    private var filterSize = 0
    /**
     * Lengths shared between pipeline stages: each is set by one step and read as the loop bound
     * of the next.
     */
    private var derivsLength = 0
    private var processedDerivsLength = 0
    private var inputIntArrayLength = 0
    private var filteredDataArrayLength = 0

    private var currentPingCount = 1
    /**
     * Depth in samples that getBottom reports; 0 means no bottom.
     */
    private var returnedBottom = 0
    /**
     * Bin count produced by getDataForWeed and read by hasWeed.
     */
    private var weedDataLength = 0

    // 面白い値のデータ用
    private var currentBottom = 0
    /**
     * Peak signal of the candidate that calcBottom chose, or 0 when none was chosen.
     */
    private var currentBottomIntensity = 0
    private var maxSig = 0
    /**
     * Index of the chosen window in this ping, or -1 when none was chosen.
     */
    private var bottomNum = 0
    private var weedHeight = 0
    /**
     * Smoothed bottom depth in samples; 0 means nothing is being tracked.
     */
    private var prevBottom = 0.0f

    private var bottomCutoff = 0
    /**
     * Running average of depths that disagree with prevBottom, adopted after enough consecutive
     * jumps.
     */
    private var largeChangeBuffer = 0.0f
    private var weedBuffer = 0.0f

    // 整数カウンター
    private var consSimDepth = 0
    private var largeChangeCount = 0
    private var noBottoms = 0
    private var invalidDataCount = 0
    private var weedCount = 0
    private var noWeedCount = 0

    private var winStart = 0
    private var winStop = 0
    /**
     * Starts at 256, so the first ping with any other range counts as a range change and sets
     * reduction and filterSize.
     */
    private var prevRange = 256

    // レンジ変更関連
    private var isRangeChanged = false
    /**
     * prevBottom converted by getDepthPositionFromDepthInMeter at the moment the range changes.
     */
    private var savedPreBottomDepthForRangeChange = 0f
    private var reduction: Double = BASE_REDUCTION
    /**
     * Bar that confidence must pass before a bottom is published; it rises by one per stable ping
     * up to 4 and is reset on a range change.
     */
    private var consSimDepthCheck = 0
    private var bottomWindowSize = 0
    private var hhWidth = 0
    /**
     * Number of weed bins that getDataForWeed filled, including the bin that stopped the scan.
     */
    private var possibleWeedPositionLegth = 0

    // 以前の値をすべてリセット
    fun resetData() {
        // Setting prevRange back to 256 makes the next ping recompute reduction and filterSize;
        // weedHeight and returnedBottom keep their values.
        reduction = BASE_REDUCTION
        prevBottom = 0.0f
        prevRange = 256
        currentPingCount = 1
        consSimDepth = 0
        largeChangeBuffer = 0.0f
        largeChangeCount = 0
        noBottoms = 0
        invalidDataCount = 0
        weedCount = 0
        weedBuffer = 0.0f
        noWeedCount = 0
        consSimDepthCheck = 0
    }

    // 実行関数
    fun runDepthFinder(txBuffer: ByteArray, isWifiSonar : Boolean) {
        try {
            // txBuffer must hold at least 1025 bytes, with byte 1 as the range and bytes 25..1024
            // as the samples; a shorter buffer throws an index exception, which the
            // OutOfMemoryError catch does not handle.
            val rangeInt = txBuffer[1].toPositiveInt()
            val singleIntArray = IntArray(1000) { i -> txBuffer[i + 25].toPositiveInt() }
            
            // Runs first, so a range change clears tracking and sets reduction before the pipeline
            // uses it.
            determineRangeChange(rangeInt)
            currentBottom = 0
            bottomNum = -1
            maxSig = 0
            currentBottomIntensity = 0
            bottomWindowSize = 0
            var bottomUpdatedThisPing = false  // このpingで底が安定して更新されたか

            // リバーブ（先頭部分の強く平坦な信号）を検出
            val reverbAverage = sum(singleIntArray, 0, REVERB_LIMIT) / REVERB_LIMIT
            val reverbStDev = getStandardDeviation(singleIntArray, REVERB_LIMIT)
            if (reverbAverage > REVERB_SIGNAL_LIMIT && reverbStDev < 50.0f) {
                invalidDataCount++
                if (invalidDataCount == INVALID_DATA_THRESHOLD || invalidDataCount == consSimDepth) {
                    prevBottom = 0.0f
                    largeChangeBuffer = 0.0f
                    largeChangeCount = 0
                    consSimDepth = 0
                    noBottoms = 0
                    returnedBottom = 0
                    weedCount = 0
                    noWeedCount = 0
                    weedBuffer = 0.0f
                }
            } else {
                invalidDataCount = 0
                try {
                    val filteredData = filterThePing(singleIntArray, reduction)
                    // A null result returns from runDepthFinder at once, which skips the counter
                    // updates, the weed pass and currentPingCount.
                    if (filteredData == null) return
                    val bottomFilteredIntArray =
                        filteredData.copyOf(filterSize)
                    inputIntArrayLength = filterSize
                    // Accumulated slopes of magnitude 10 or less are not recorded.
                    val derivData = derivafy(bottomFilteredIntArray, 10)
                    derivsLength = inputIntArrayLength
                    val processedDeriv = processDeriv(derivData, rangeInt)
                    val windows = windowfy(processedDeriv, reduction)
                    val bottoms = getBottoms(singleIntArray, windows)
                    // calcBottom reads bottomCutoff as the previous ping left it, because it is
                    // assigned further down.
                    calcBottom(bottoms, prevBottom.toInt())
                    winStart = if (bottomNum != -1) windows[0][bottomNum] else 0
                    winStop = if (bottomNum != -1) windows[1][bottomNum] else 0
                } catch (e: Exception) {
                    Timber.e(e)
                }

                if (currentBottom != 0 && prevBottom != 0.0f) {
                    // Example: prevBottom 400 and currentBottom 420 differ by 20, so prevBottom
                    // becomes 400*0.75+420*0.25 = 405 and confidence rises by one.
                    if (((prevBottom) - currentBottom).absoluteValue < LARGE_CHANGE_THRESHOLD) {
                        bottomUpdatedThisPing = true
                        prevBottom = (prevBottom * 0.75f) + (currentBottom * 0.25f)
                        largeChangeCount = 0
                        largeChangeBuffer = 0.0f
                        consSimDepth =
                            (consSimDepth + 1).coerceAtMost(255)
                    } else {
                        largeChangeCount++
                        largeChangeBuffer =
                            if (largeChangeBuffer == 0.0f) currentBottom.toFloat() else (largeChangeBuffer * 0.75f + currentBottom * 0.25f)
                        // 毎回一定割合で減少させる
                        consSimDepth -= maxOf(1, (consSimDepth * (1f - CONFIDENCE_LOSS)).toInt())
                        // For the loss step above, consSimDepth 120 loses 2 (2.4 truncated) and 40
                        // loses 1, because 0.8 truncates to 0. The 11th consecutive jump adopts
                        // the buffered depth with confidence 2.
                        if (largeChangeCount > DEPTH_CHANGE_THRESHOLD) {
                            prevBottom = largeChangeBuffer
                            largeChangeBuffer = 0.0f
                            largeChangeCount = 0
                            consSimDepth = 2
                            noBottoms = 0
                            weedCount = 0
                            noWeedCount = 0
                            weedBuffer = 0.0f
                        }
                    }
                    noBottoms = 0
                } else if (currentBottom != 0) {
                    // prevBottomが0の場合は新しい底をそのまま設定
                    prevBottom = currentBottom.toFloat()
                    consSimDepth = 1
                    noBottoms = 0
                } else {
                    noBottoms++
                    // 毎回一定割合で減少させる
                    consSimDepth -= maxOf(1, (consSimDepth * (1f - CONFIDENCE_LOSS)).toInt())
                    largeChangeCount = maxOf(0, largeChangeCount - 1)
                    if (largeChangeCount == 0) largeChangeBuffer = 0.0f
                    // The 11th consecutive empty ping drops tracking.
                    if (noBottoms > NO_BOTTOM_THRESHOLD) {
                        prevBottom = 0.0f
                        largeChangeBuffer = 0.0f
                        largeChangeCount = 0
                        consSimDepth = 0
                        weedCount = 0
                        noWeedCount = 0
                        weedBuffer = 0.0f
                    }
                }

                // Wi-Fiソナーは０、それ以外は７０
                bottomCutoff = if(isWifiSonar) 0 else 70

                // Drops the estimate when jumps and misses outnumber confidence or the bottom lies
                // shallower than the cutoff. A consSimDepth of -1, reached when the loss step runs
                // from 0, always triggers this.
                if ((largeChangeCount + noBottoms) > consSimDepth || prevBottom < bottomCutoff) {
                    prevBottom = 0.0f
                    largeChangeBuffer = 0.0f
                    largeChangeCount = 0
                    consSimDepth = 0
                    noBottoms = 0
                    weedCount = 0
                    noWeedCount = 0
                    weedBuffer = 0.0f
                }
            }

            // Runs after the reverb branch as well, so reverb pings with low confidence also
            // publish 0.
            if (consSimDepth > consSimDepthCheck) returnedBottom = prevBottom.roundToInt() else {
                returnedBottom = 0
                maxSig = 0
            }

            if(bottomUpdatedThisPing) {
                consSimDepthCheck = (consSimDepthCheck + 1).coerceAtMost(4)
            }

            currentPingCount++

            val pMultiplier = if (rangeInt == 14) {
                0.2f
            } else if (rangeInt == 11) {
                0.5f
            } else {
                rangeInt.toFloat()
            }
            if (returnedBottom > (2000.0f / ((1.0f + pMultiplier) * 10.0f))) {
                // Bins samples 0..returnedBottom inclusive; hasWeed reads the bin counts that
                // getDataForWeed stored in fields.
                val checkWeed = hasWeed(getDataForWeed(singleIntArray.copyOfRange(0, returnedBottom + 1)))
                if (checkWeed > 0.0f) {
                    // Example: returnedBottom 205 with 5 weed bins gives samples 155 to 175 (176
                    // exclusive) and an estimate of 3 bins.
                    val weedStart =
                        maxOf(
                            1,
                            returnedBottom - (possibleWeedPositionLegth * 10),
                        )
                    val weedStop =
                        minOf(
                            returnedBottom,
                            returnedBottom - ((possibleWeedPositionLegth - 2) * 10) + 1,
                        )
                    val calculatedWeedHeight =
                        calcWeedHeight(
                            singleIntArray.copyOfRange(weedStart, weedStop),
                            maxOf(0, possibleWeedPositionLegth - 2),
                        )
                    if (calculatedWeedHeight > 0) {
                        if (weedCount < 20) weedCount++
                        noWeedCount = maxOf(0, noWeedCount - 1)
                        weedBuffer = weedBuffer * 0.75f + calculatedWeedHeight * 0.25f
                        // Equivalent to weedCount > 5 and noWeedCount < 5. A height is published
                        // only after more than five net weed pings, and is capped at 100.
                        if (
                            !(
                                    WEED_THRESHOLD >= weedCount ||
                                            0 + noWeedCount + 1 > WEED_THRESHOLD
                                    )
                        ) {
                            weedHeight = weedBuffer.toInt().coerceAtMost(100)
                            noWeedCount = 0
                        }
                    }
                } else {
                    if (noWeedCount < 20) noWeedCount++
                    weedCount = maxOf(0, weedCount - 1)
                    // Equivalent to noWeedCount > 5 and weedCount < 5, so the height clears only
                    // after a run of weed-free pings.
                    if (
                        !(
                                WEED_THRESHOLD >= noWeedCount ||
                                        0 + weedCount + 1 > WEED_THRESHOLD
                                )
                    ) {
                        weedBuffer = 0.0f
                        weedHeight = 0
                        weedCount = 0
                    }
                }
            } else {
                // The bottom is too shallow to analyse: both counters decay, and the weed state
                // clears once both reach 0.
                weedCount = maxOf(0, weedCount - 1)
                noWeedCount = maxOf(0, noWeedCount - 1)
                if (noWeedCount + weedCount == 0) {
                    weedBuffer = 0.0f
                    weedHeight = 0
                    weedCount = 0
                }
            }

        } catch (e: OutOfMemoryError) {
            Timber.e(e)
        }
    }


    // ボトム取得
    fun getBottom(): Int {
        return returnedBottom
    }

    // 雑草高さ取得
    fun getWeedHeight(): Int {
        return weedHeight
    }

    // ボトムの赤さ取得
    fun getBottomIntensity(): Int {
        // Not gated by returnedBottom, unlike getBottomWindowSize; it is 0 when this ping chose no
        // candidate.
        return currentBottomIntensity
    }

    // ボトムの太さ取得
    fun getBottomWindowSize(): Int {
        return if (returnedBottom > 0) bottomWindowSize else 0
    }


    // レンジ変更を検出し、必要な変数をリセット
    private fun determineRangeChange(currentRange: Int) {
        isRangeChanged = false
        if (currentRange != prevRange) {
            isRangeChanged = true
            // Uses the old prevBottom and prevRange, so it must run before they are overwritten.
            savedPreBottomDepthForRangeChange = getDepthPositionFromDepthInMeter(prevBottom, prevRange)
            prevRange = currentRange
            prevBottom = 0.0f
            consSimDepth = 0
            largeChangeBuffer = 0.0f
            largeChangeCount = 0
            noBottoms = 0
            invalidDataCount = 0
            weedCount = 0
            noWeedCount = 0
            weedBuffer = 0.0f
            consSimDepthCheck = 0
            // Example: range 4 gives reduction 40/5 = 8.0 and filterSize 1000/8 = 125; ranges
            // above 10 give 40 and 25 bins.
            reduction = getReduction(currentRange)
            filterSize = (1000.0 / reduction).toInt()
            // Rounds filterSize up when 1000 is not a multiple of the truncated reduction.
            if ((1000 % reduction.toInt()) != 0) filterSize++
        }
    }

    // レンジに応じたreductionを取得
    private fun getReduction(rangeInt: Int): Double {
        return when {
            // prevRange already holds the new range here, because determineRangeChange assigns it
            // before calling this.
            rangeInt <= 10 -> BASE_REDUCTION / (prevRange + 1)
            else -> BASE_REDUCTION
        }
    }

    // 深度値をレンジに応じた位置に換算する
    private fun getDepthPositionFromDepthInMeter(value: Float, rangeInt: Int): Float {
        return when {
            else -> (value * (100.0 / (rangeInt + 1.0))).toFloat()
        }
    }

    fun getBottomCutoffForFindFish(): Int {
        // A fixed value, independent of bottomCutoff.
        val cutoffForFindFish = 20
        return cutoffForFindFish
    }

    // データをフィルタリングしノイズを除去
    private fun filterThePing(singleIntArray: IntArray, reduction: Double): IntArray? {
        return try {
            val originalSize = singleIntArray.size
            // The bin count uses the truncated reduction while the bin edges use the exact value;
            // bins that start past the data end get an empty sum and an average of 0. Example:
            // reduction 10 makes bin i average samples 10i..10i+9.
            val filterCount = (originalSize / reduction.toInt()).let {
                it + if (originalSize % reduction.toInt() != 0) 1 else 0
            }
            val filteredData = IntArray(filterCount)
            filteredDataArrayLength = filterCount
            for (i in 0 until filterCount) {
                val startIdx = (i * reduction).toInt()
                val endIdx = minOf(((i + 1) * reduction).toInt(), originalSize)
                val sum = sum(singleIntArray, startIdx, endIdx)
                val count = endIdx - startIdx
                val avg = if (count == 0) 0 else (sum.toDouble() / count).roundToInt()
                filteredData[i] = if (avg > FILTER_THRESHOLD) avg else 0
            }
            filteredData
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    // 範囲内の整数の合計を計算
    private fun sum(dataSet: IntArray, startIndex: Int, endIndex: Int): Int {
        var sum = 0
        // endIndex is exclusive.
        for (i in startIndex until endIndex) {
            sum += dataSet[i]
        }
        return sum
    }

    // 連続する波から勾配を検出
    private fun derivafy(pingData: IntArray, threshold: Int): IntArray {
        val derivs = IntArray(inputIntArrayLength)
        derivs[0] = 0
        var lastIndex = 1
        var lastDeriv = 0
        for (i in 1 until inputIntArrayLength) {
            derivs[i] = 0
            // Example: data 0,5,12,20,15 gives derivs 0,12,0,0,0. The rises 5 and 7 merge into 12,
            // stored at index 1 where the run began; the later rise of 8 and fall of -5 stay under
            // the threshold.
            var currentDeriv = pingData[i] - pingData[i - 1]
            // A rise accumulates while it continues; a pending rise under the threshold is dropped
            // when a fall follows.
            if (lastDeriv > 0) {
                if (currentDeriv > 0) {
                    currentDeriv += lastDeriv
                } else {
                    lastIndex = i
                }
            } else if (currentDeriv <= 0) {
                lastIndex = i
                currentDeriv += lastDeriv
            } else {
                lastIndex = i
            }
            if (currentDeriv.absoluteValue > threshold) {
                derivs[lastIndex] = currentDeriv
                lastDeriv = 0
                // After a slope is recorded, accumulation restarts at the next index.
                lastIndex = i + 1
            } else {
                lastDeriv = currentDeriv
            }
        }
        return derivs
    }

    // 勾配から波をフィルタリング
    private fun processDeriv(deriv: IntArray, rangeInt: Int): Array<IntArray> {
        val winStarts = IntArray(derivsLength)
        val winEnds = IntArray(derivsLength)
        var winListIdx = -1
        var windowWd = -1
        // Ranges 0 and above 10 can open windows at once, while the others need three zero slopes
        // first. gapBuffer is never reset, so once three zero slopes are seen, any later rise can
        // open a window.
        var checkDistance = when (rangeInt) {
            0, in 11..Int.MAX_VALUE -> 0
            else -> 3
        }
        var gapBuffer = 0
        for (i in 1 until derivsLength) {
            if (windowWd != -1) {
                // A window opened at a rise closes at the next fall; its end moves one bin further
                // when the following slope falls more steeply.
                if (deriv[i] < 0) {
                    winStarts[winListIdx] = windowWd
                    if (i + 1 < derivsLength) {
                        winEnds[winListIdx] =
                            if (deriv[i + 1] < deriv[i]) i + 1 else i
                    } else {
                        winEnds[winListIdx] = i
                    }
                    windowWd = -1
                }
            } else {
                if (deriv[i] > 0 && gapBuffer >= checkDistance) {
                    windowWd = i
                    winListIdx++
                } else if (deriv[i] == 0) {
                    gapBuffer++
                }
            }
        }
        // A window still open at the end extends to the last bin.
        if (windowWd != -1) {
            winStarts[winListIdx] = windowWd
            winEnds[winListIdx] = derivsLength - 1
        }
        processedDerivsLength = winListIdx + 1
        return arrayOf(winStarts, winEnds)
    }

    // 波の範囲をreductionに応じて適用
    private fun windowfy(derivs: Array<IntArray>, reduction: Double): Array<IntArray> {
        val initialStarts = IntArray(processedDerivsLength)
        val initialEnds = IntArray(processedDerivsLength)
        for (i in 0 until processedDerivsLength) {
            val start = derivs[0][i]
            val end = derivs[1][i]
            // Converts bin indices to sample indices. Example: reduction 40 maps bins 3..5 to
            // samples 120 up to 240; ends are capped at 999.
            initialStarts[i] = (start * reduction).toInt()
            initialEnds[i] = minOf(((end + 1) * reduction).toInt(), 999)
        }
        return arrayOf(initialStarts, initialEnds)
    }

    // 各波に対してピークを検出
    private fun getBottoms(pingData: IntArray, windows: Array<IntArray>): Array<IntArray> {
        val bottoms = IntArray(processedDerivsLength)
        val sigMax = IntArray(processedDerivsLength)
        val widths = IntArray(processedDerivsLength)
        if (processedDerivsLength != 0) {
            for (i in 0 until processedDerivsLength) {
                // copyOfRange excludes the end sample; adding the window start makes the peak
                // position absolute.
                val peakInfo = getPeakInfo(pingData.copyOfRange(windows[0][i], windows[1][i]))
                bottoms[i] = peakInfo[0] + windows[0][i]
                sigMax[i] = peakInfo[1]
                widths[i] = peakInfo[2]
            }
        }
        return arrayOf(bottoms, sigMax, widths)
    }

    // 波の最大値・位置・幅を特定
    private fun getPeakInfo(numList: IntArray): IntArray {
        var maxVal = 0
        var maxIndex = 0
        val size = numList.size
        for (i in 0 until size) {
            // A sample must exceed the running maximum by more than 5 to replace it, so a later
            // peak that is only slightly higher does not move maxIndex.
            if (numList[i] > maxVal + 5) {
                maxVal = numList[i]
                maxIndex = i
            }
        }
        val threshold = maxVal / 4.0f
        var left = maxIndex
        // Extends left over samples of at least a quarter of the peak.
        while (left > 0 && numList[left - 1] >= threshold) {
            left--
        }
        var right = maxIndex
        // Extends right the same way, and also crosses a dip when the sample two ahead is not
        // lower than the next one.
        while (right < numList.size - 1 && (numList[right + 1] >= threshold || (right + 2 < numList.size - 1 && numList[right + 2] >= numList[right + 1]))) {
            right++
        }
        val width = right + 1 - left
        // The left-edge value pulls the center toward left with weight numList[left]/max - 0.1.
        // Example: left 10, peak index 20, max 200, edge 60 gives weight 0.2 and center
        // 0.2*10+0.8*20 = 18. An all-zero window returns -100000, which the cutoff test then
        // excludes.
        val centerIndex = if (maxVal == 0) -100000 else ((numList[left] / maxVal.toDouble() - 0.1) * left + (1.0 - (numList[left] / maxVal.toDouble() - 0.1)) * maxIndex).roundToInt()
        return intArrayOf(centerIndex, maxVal, width)
    }

    // ピークをスコアリングしてボトム候補を選定
    private fun calcBottom(bottoms: Array<IntArray>, prevBottom: Int) {
        var bestScore = 0.0f
        for (i in 0 until processedDerivsLength) {
            // Closeness to prevBottom plus signal times width. Example: prevBottom 400, candidate
            // 420, signal 200, width 30 scores 1 - 0.02 + 48000/253000 ≈ 1.17.
            var score = 1.0f - (prevBottom - bottoms[0][i]).absoluteValue / 1000.0f + (bottoms[1][i] * bottoms[2][i] * 8.0f) / 253000.0f
            // Candidates whose far edge lies above bottomCutoff are excluded.
            if (bottoms[0][i] + bottoms[2][i] < bottomCutoff) {
                score = 0.0f
            }
            if (score > bestScore) {
                // A candidate at position 0 still raises bestScore without being selected, so
                // later windows with lower scores cannot replace it.
                if (bottoms[0][i] != 0) {
                    currentBottom = bottoms[0][i]
                    maxSig = bottoms[1][i]
                    currentBottomIntensity = maxSig
                    bottomWindowSize = bottoms[2][i]
                    bottomNum = i
                }
                bestScore = score
            }
        }
    }

    // 現在の推定が信頼できるか判断
    private fun evalCertainty(): Boolean {
        val narrowPenalty = if (hhWidth < 10) 1 else 0
        // Divides confidence by a divisor that grows as maxSig falls below 255, plus one more when
        // hhWidth is under 10. Example: consSimDepth 60, maxSig 155, hhWidth 10 gives 60/3 = 20,
        // above the threshold.
        val maxScore = consSimDepth / (narrowPenalty + 1.0f + (255.0f - maxSig) / 50.0f)
        val result = maxScore > CERTAINTY_THRESHOLD && noBottoms <= 0 && largeChangeCount <= 0
        return result
    }


    // 雑草判定用のデータを取得
    private fun getDataForWeed(data: IntArray): IntArray {
        // Bins hold 10 samples each, counted upward from returnedBottom, and the top bin takes the
        // remainder. Example: returnedBottom 205 gives 21 bins; index 20 averages samples 196..205
        // and index 0 samples 0..5.
        val bottomDataLength = returnedBottom % 10
        var n = if (bottomDataLength > 0) 1 else 0
        var originalStart = returnedBottom + 1
        val binStart = returnedBottom - 9
        var originalEnd = maxOf(0, binStart)
        n += (originalStart - bottomDataLength) / 10
        weedDataLength = n
        val binnedArray = IntArray(weedDataLength)
        if (returnedBottom != 0) {
            possibleWeedPositionLegth = 0
            // Stops early at the first bin averaging under 30 and leaves the lower indices at 0.
            for (index in weedDataLength - 1 downTo 0) {
                val sum = sum(data, originalEnd, originalStart)
                binnedArray[index] = (sum.toFloat() / (originalStart - originalEnd)).toInt()
                possibleWeedPositionLegth++
                if (binnedArray[index] < FILTER_THRESHOLD) return binnedArray
                originalStart -= 10
                originalEnd = maxOf(0, originalStart - 10)
            }
        }
        return binnedArray
    }

    // 雑草の存在を評価
    private fun hasWeed(data: IntArray): Float {
        var result = 0.0f
        // Needs at least two filled bins. Filled indices run from weedDataLength-1, next to the
        // bottom, up toward the surface, ending at weedDataLength-possibleWeedPositionLegth.
        if (possibleWeedPositionLegth >= 2) {
            var checkWidth = 0
            var s = 1
            var s2 = 1
            var sig = 0
            var mx = -1
            val endPoint = weedDataLength - possibleWeedPositionLegth + 1
            // Finds mx, the bin with the largest positive step over the bin above it; mx stays -1
            // when no step is positive, and sig stays 0.
            for (i in weedDataLength - 1 downTo endPoint) {
                val derFactor = data[i] - data[i - 1]
                if (derFactor > sig) {
                    mx = i
                    sig = derFactor
                }
            }
            val checkWidthEnd = weedDataLength - possibleWeedPositionLegth + 1
            if (checkWidthEnd <= mx) {
                var i = mx
                // Walks upward from mx. Each step where bin i exceeds bin i-1 adds 1, 2, 3 along
                // its run, and each other step subtracts 1, 2, 3 along its run.
                while (true) {
                    if (data[i] > data[i - 1]) {
                        checkWidth += s2
                        s2++
                        s = 1
                    } else {
                        checkWidth -= s
                        s++
                        s2 = 1
                    }
                    if (i == checkWidthEnd) break
                    i--
                }
            }
            if (sig != 0) result = sig.toFloat() / data[mx]
            val posInWeed = (possibleWeedPositionLegth - (weedDataLength - (mx + 1))).toFloat()
            // A positive result means weed. posInWeed counts the filled bins from the shallowest
            // down to mx (5 bins in 16..20 with mx 18 gives 3). A large step lowers the result
            // both directly and relative to the bin's value.
            result = checkWidth / (2.0f * posInWeed + 1.0f) + posInWeed / 7.0f - (sig / 80.0f + result)
        }
        return result
    }

    // 雑草の高さを計算
    private fun calcWeedHeight(data: IntArray, estimate: Int): Int {
        for (i in (data.size - 1) downTo 0) {
            // Scans from the deepest sample upward for the first value under 40. The height is its
            // distance from the end plus estimate*10 samples, or 0 when no such value is found.
            if (data[i] < 40) return (data.size - 1 - i + estimate * 10)
        }
        return 0
    }

    // 標準偏差を計算
    private fun getStandardDeviation(data: IntArray, dataLength: Int): Float {
        // Population deviation over the first dataLength samples; a dataLength of 0 yields NaN.
        var total = 0.0f
        for (i in 0..<dataLength) {
            total += data[i].toFloat()
        }
        val average = total / dataLength
        var variance = 0.0f
        for (i in 0..<dataLength) {
            variance += (data[i] - average) * (data[i] - average)
        }
        return sqrt(variance / dataLength)
    }
}
